/*
 * Serves a fixed list of pre-built views as ViewPager pages: each page is added to the pager when
 * it is instantiated and removed when it is destroyed.
 */
package com.fc.share.ui.activity.choicefile;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ChoicePagerAdapter extends PagerAdapter
{

    private ArrayList<View> views;

    public ChoicePagerAdapter(ArrayList<View> views)
    {
        this.views = views;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public int getCount()
    {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ((ViewPager) container).addView(views.get(position));
        // Returning the view itself as the page key lets isViewFromObject match pages by identity.
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }

}
