/*
 * Shows storage locations as a single-choice radio list over ShareRecord objects, using label as
 * the disk name and address as the path. The selected flag on each record is the only selection
 * state. Tapping an unselected row marks it, clears every other record and redraws the list.
 * getSelected reads the first marked record back.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.model.ShareRecord;
import com.feiniaokc.fc.R;

import java.util.List;

public class StorePathAdapter extends BaseAdapter {
	private List<ShareRecord> paths;
	private LayoutInflater inflater;
	
	public StorePathAdapter(Context context, List<ShareRecord> paths) {
		this.paths = paths;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 选中指定项，其余项取消选中。
	 * @param index
	 */
	private void setSelectedIndex(int index){
		// Walks every record so that exactly one flag stays true when index is in range; an index
		// outside the list clears them all. The following notifyDataSetChanged makes getView
		// redraw every radio image.
		for (int i=0; i<paths.size(); i++) {
			ShareRecord record = paths.get(i);
			if (i==index)
				record.selected = true;
			else
				record.selected = false;
		}
		
		//刷新列表
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null when no record is selected, for example before any tap if none arrived
	 * preselected.
	 */
	public ShareRecord getSelected(){
		for (int i=0; i<paths.size(); i++) {
			if (paths.get(i).selected)
				return paths.get(i);
		}
		return null;
	}
	
	@Override
	public int getCount() {
		if (paths != null) {
			return paths.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PathViewHolder holder = null;
		View rowView = null;
		if (convertView == null) {
			holder = new PathViewHolder();
			rowView = inflater.inflate(R.layout.select_store_path_item, null, false);
			holder.root = (RelativeLayout)rowView.findViewById(R.id.rl);
			holder.diskName = (TextView)rowView.findViewById(R.id.disk);
			holder.pathText = (TextView)rowView.findViewById(R.id.path);
			holder.tip = (TextView)rowView.findViewById(R.id.tip);
			holder.radio = (ImageView)rowView.findViewById(R.id.radio);
			rowView.setTag(holder);
		}
		else {
			holder = (PathViewHolder)convertView.getTag();
			rowView = convertView;
		}
		
		//设置数据
		ShareRecord record = paths.get(position);
		holder.diskName.setText(record.label);
		holder.pathText.setText(record.address);
		
		if (paths.get(position).selected) {
			// A selected row is made unclickable, since tapping it again would change nothing.
			holder.root.setClickable(false);
			holder.radio.setImageResource(R.drawable.radio_2);
		}
		else {
			holder.root.setClickable(true);
			holder.radio.setImageResource(R.drawable.radio_1);
		}
		
		//kitkat以下版本的手机使用sd卡不作限制
		if (paths.get(position).visible || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// The tip shows only for records not marked visible, and only on KitKat or later;
			// below KitKat it is always hidden.
			holder.tip.setVisibility(View.GONE);
		}
		else {
			holder.tip.setVisibility(View.VISIBLE);
		}
		holder.root.setTag(holder);
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an unselected row changes the selection, so a repeated tap causes no
				// redraw.
				if (!paths.get(position).selected){//如果当前未选中
					setSelectedIndex(position);
				}
			}
		});
		
		return rowView;
	}

	
	
	class PathViewHolder{
		public RelativeLayout root;
		public TextView diskName;
		public TextView tip;
		public TextView pathText;
		public ImageView radio;
	}
}
