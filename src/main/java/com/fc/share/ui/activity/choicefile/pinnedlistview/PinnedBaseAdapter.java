/*
 * Base class for adapters shown in PinnedExpandaledListView. It holds the list-wide displayMode
 * that subclasses read to pick a group layout, and a reference back to the attached view so
 * selection changes can reach the pinned header.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

public abstract class PinnedBaseAdapter extends BaseExpandableListAdapter{

	private PinnedExpandaledListView listView;
	protected int displayMode = 1;

    public abstract View getPinnedHeaderView(int groupPosition, View convertView, ViewGroup parent);

    //group 0 collapse 1 expandable
    public void setDisplayMode(int mode) {
    	this.displayMode = mode;
    }
    
    /**
     * Requires attachListView to have run first.
     */
    public void updateHeaderChecked(int pos,boolean b) {
    	this.listView.setHeaderChecked(pos,b);
    }
    
	public void attachListView(PinnedExpandaledListView pinnedExpandaledListView) {
		this.listView = pinnedExpandaledListView;
	}
}
