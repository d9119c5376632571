/*
 * Supplies the gallery pager with one full-size page per URL. Pages are built only when the pager
 * asks for them. Each page is added to the container at match-parent size and then told to load
 * its image. The page view itself is returned as the key object, which is why isViewFromObject
 * compares by identity.
 */
package com.fc.share.ui.activity.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fc.share.util.Logger;

import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter {

	private ArrayList<String> urls;
	private GalleryActivity activity;
	private String mode;
	private int selectedIndex = -1;

	public GalleryPagerAdapter(GalleryActivity activity, ArrayList<String> urls, String mode) {
		this.urls = urls;
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key object is the page view itself, so the cast is exact and removing it undoes the
		// addView in instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Logger.logError("tag", "instantiateItem position==" + position);
		Logger.logError("tag", "instantiateItem time==" + System.currentTimeMillis());
		GalleryPageItem item = new GalleryPageItem(activity, urls.get(position), mode);
		container.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		item.loadImage();
		return item;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
