package com.fc.share.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status bar of a screen whose window is translucent under it: a view as tall as the
 * status bar is laid over the top of the decor view and takes the colour.
 */
public class StatusBarHelper {
	private final Activity activity;
	private View tintView;

	public StatusBarHelper(Activity activity){
		this.activity = activity;
	}

	public void setTintEnabled(boolean enabled){
		if (enabled && tintView == null){
			int height = 0;
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0){
				height = activity.getResources().getDimensionPixelSize(resId);
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			params.gravity = Gravity.TOP;
			tintView = new View(activity);
			((ViewGroup) activity.getWindow().getDecorView()).addView(tintView, params);
			// the window lays the screen under the status bar: its content starts below it
			activity.findViewById(android.R.id.content).setPadding(0, height, 0, 0);
		}
		if (tintView != null){
			tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @param colorRes a colour resource id (R.color.*), as BaseActivity passes
	 */
	public void setTintColor(int colorRes){
		if (tintView != null){
			tintView.setBackgroundColor(activity.getResources().getColor(colorRes));
		}
	}
}
