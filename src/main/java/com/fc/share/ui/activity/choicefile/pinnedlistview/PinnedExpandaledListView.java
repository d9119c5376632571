/*
 * Wraps an ExpandableListView in a FrameLayout and overlays a header row on it, added after the
 * list so it is drawn on top; the header repeats the group whose rows fill the top of the list.
 * expandType holds one of two states, copied into the adapter's displayMode: 1 expands every group
 * and lets the header appear while scrolling, and 0 collapses every group and hides the header.
 * Scroll and layout events call updateHeader, which finds the group at the top, binds that group's
 * row from getPinnedHeaderView and slides the header up as the next group row arrives. A tap on
 * the header, or on a group row when enabled, flips the state.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.feiniaokc.fc.R;

public class PinnedExpandaledListView extends FrameLayout implements View.OnClickListener,ExpandableListView.OnGroupClickListener{

	private ExpandableListView listView;
	private PinnedBaseAdapter adapter;
	private LinearLayout headerView;
	/**
	 * Group last resolved for the header; -1 until one is found.
	 */
	private int headerGroup = -1;
	/**
	 * headerHeight is measured only when a group row is at the top of the list and is kept between
	 * calls; headerOffset is where the header's bottom edge is placed.
	 */
	private int headerHeight, headerOffset;
	
	//if expandable
	private int expandType = 1;
	
	public PinnedExpandaledListView(Context context) {
		super(context);
		this.initViews(context, null, -1);
	}

	public PinnedExpandaledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews(context, attrs, -1);
	}

	public PinnedExpandaledListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initViews(context, attrs, defStyle);
	}
	
	/**
	 * Flips the state of the whole list rather than the tapped group, then scrolls to the tapped
	 * group. Returning true stops the list from expanding or collapsing that one group by itself.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		//更新状态
		if(this.expandType == 1) {
			this.expandType = 0;
			this.adapter.setDisplayMode(0);
			this.collapseAllGroups(groupPosition);
		}else {
			this.expandType = 1;
			this.adapter.setDisplayMode(1);
			this.expandAllGroups(groupPosition);
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(null != headerView) {
			this.updateHeader();
		}
	}

	/**
	 * Header taps flip the state the same way. The header's id holds the group position set by
	 * bindHeader, so that group becomes the scroll target.
	 */
	@Override
	public void onClick(View v) {
		if(this.expandType == 1) {
			this.expandType = 0;
			this.adapter.setDisplayMode(0);
			this.collapseAllGroups(v.getId());
		}else {
			this.expandType = 1;
			this.adapter.setDisplayMode(1);
			this.expandAllGroups(v.getId());
		}
	}
	
	/**
	 * The adapter must extend PinnedBaseAdapter, or the cast throws. It is attached before it is
	 * handed to the list so that header updates can reach back to this view. The starting state
	 * expands or collapses all groups and passes -1, so no scroll happens.
	 */
	public void setAdapter(ExpandableListAdapter adapter2,int type) {
		this.adapter = (PinnedBaseAdapter) adapter2;
		this.adapter.attachListView(this);
		this.expandType = type;
		this.adapter.setDisplayMode(type);
    	this.listView.setAdapter(adapter2);
    	if(type == 1) {
    		this.expandAllGroups(-1);
    	}else {
    		this.collapseAllGroups(-1);
    	}
	}
	
	/**
	 * Only when true do group row taps toggle the whole list; false restores the list's default
	 * expand or collapse of the tapped group.
	 */
	public void setExpandType(boolean b) {
		if(b) {
			this.listView.setOnGroupClickListener(this);
		}else {
			this.listView.setOnGroupClickListener(null);
		}
	}
	
	class ScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(null != headerView) {
				updateHeader();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	}
	
	private void updateHeader() {
		
		// The header is hidden in collapsed mode, with no groups, or when no row lies at the top.
		if(this.expandType == 0){
        	if(headerView.getVisibility() != View.GONE){
        		headerView.setVisibility(View.GONE);
        	}
        	return;
        }
		
        final PinnedBaseAdapter adapter = this.adapter;
        if(adapter == null || adapter.getGroupCount() <= 0){
        	if(headerView.getVisibility() != View.GONE){
        		headerView.setVisibility(View.GONE);
        	}
        	return;
        }
        
        // The flat position under the top-left corner tells which group or child row is at the top
        // of the list.
        final int firstFlatPosition = listView.pointToPosition(0, 0);
        if(firstFlatPosition == AdapterView.INVALID_POSITION){
        	if(headerView.getVisibility() != View.GONE){
        		headerView.setVisibility(View.GONE);
        	}
        	return;
        }
        
        final long pos = listView.getExpandableListPosition(firstFlatPosition);
        final int group = ExpandableListView.getPackedPositionGroup(pos);
        final int child = ExpandableListView.getPackedPositionChild(pos);
        
        // A group row at the top sets headerHeight. If that row sits exactly at y 0 it is fully
        // visible, so the header is hidden instead of being drawn over it.
        if(child < 0){
        	final View group0 = listView.getChildAt(0);
        	headerHeight = group0.getHeight();
        	if(group0.getTop() == 0){
        		if(headerView.getVisibility() != View.GONE){
            		headerView.setVisibility(View.GONE);
            	}
        		return;
        	}
        }

        if(group != headerGroup){
        	headerGroup = group;
        }
        if(headerGroup == -1){
        	return;
        }
        
        // The header's bottom edge starts at its full height. If the row just below that line
        // belongs to another group, the bottom edge moves to that row's top, which pushes the
        // header up.
        this.bindHeader(group);
        headerOffset = headerHeight;
        final int secondPosition = listView.pointToPosition(0, headerOffset);
        if(secondPosition != AdapterView.INVALID_POSITION){
            final long pos2 = listView.getExpandableListPosition(secondPosition);
            final int group2 = ExpandableListView.getPackedPositionGroup(pos2);
            
            if(group2 != headerGroup){
            	final View group1 = listView.getChildAt(secondPosition - listView.getFirstVisiblePosition());
            	headerOffset = group1.getTop();
            }
        }
        
        // Example: with headerHeight 60 and the next group row at y 40, the header is laid out
        // from -20 to 40.
        headerView.layout(0, -(headerHeight - headerOffset), headerView.getWidth(), headerOffset);
        headerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Skips rebinding when the current header row already carries this group's position as its id.
	 * Otherwise the adapter's row replaces the old one. Both that row and the container take the
	 * position as their id, which setHeaderChecked, getHeaderViewPosition and onClick read.
	 */
	private void bindHeader(int position) {
		final View g = headerView.getChildAt(0);
		
		if(null != g && g.getId() == position){
			return;
		}
		
		final View view = adapter.getPinnedHeaderView(position, g, headerView);
		if(view != g){
			headerView.removeAllViews();
			if(view != null){
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				headerView.addView(view,layoutParams);
				view.setId(position);
			}
		}
		headerView.setId(position);
	}
	
	/**
	 * Callers pass the position as groupCount too, so -1 means no scroll.
	 */
	private void scrollToGroup(int selectedGroup, int groupCount) {
		if(groupCount < 0){
			return;
		}
		this.listView.setSelectedGroup(selectedGroup);
	}
	
	/**
	 * A defStyle of -1 means no style was given, which selects the matching ExpandableListView
	 * constructor.
	 */
	private void initViews(Context context, AttributeSet attrs, int defStyle) {
		headerView = new LinearLayout(context);
		LayoutParams params2;
		if(attrs==null){
			this.listView = new ExpandableListView(context);
		}else{
			if(defStyle==-1) {
				this.listView = new ExpandableListView(context,attrs);
			}else {
				this.listView = new ExpandableListView(context,attrs,defStyle);
			}
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		this.addView(listView, params);
		this.listView.setOnScrollListener(new ScrollListener());
		params2 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		this.addView(headerView, params2);
		// Header taps go to onClick; the header stays hidden until updateHeader finds a group.
		this.headerView.setOnClickListener(this);
		this.headerView.setVisibility(View.GONE);
	}

	public void expandAllGroups(int pos) {
		final int count = adapter.getGroupCount();
		for(int i=0;i<count;i++) {
			this.listView.expandGroup(i);
		}
		this.scrollToGroup(pos,pos);
	}
	
	public void setHeaderChecked(int groupPosition,boolean b) {
		try {
			// Changes the icon only while the header shows groupPosition; any exception is caught
			// and ignored.
			if(this.headerView.getId() == groupPosition) {
				ImageView check = (ImageView) this.headerView.findViewById(R.id.checked);
				if(null != check) {
					check.setImageResource(b?R.drawable.select_2:R.drawable.select_1);
				}
			}
		}catch(Exception e) {
			
		}
	}
	
	public void collapseAllGroups(int pos) {
		final int count = adapter.getGroupCount();
		for(int i=0;i<count;i++) {
			this.listView.collapseGroup(i);
		}
		this.scrollToGroup(pos,pos);
	}
	
	/**
	 * Returns the header's group position while it is visible, else -1.
	 */
	public int getHeaderViewPosition() {
		if(null != headerView && headerView.getVisibility() == View.VISIBLE) {
			return headerView.getId();
		}
		return -1;
	}
	
	public ExpandableListView getListView() {
		return this.listView;
	}
}
