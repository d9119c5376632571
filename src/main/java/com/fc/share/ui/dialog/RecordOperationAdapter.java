/*
 * Supplies the two fixed rows of a record operation dialog: row 0 offers clearing files and
 * records and can be shown disabled through the constructor flag, while row 1 offers clearing only
 * the record and is always active. A click on a clickable row passes its position to the
 * DialogCallback's onItemClick.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

public class RecordOperationAdapter extends BaseAdapter {

	private DialogCallback listener;
	private LayoutInflater inflater;
	private boolean enabled;
	private int enabledColor;
	private int disabledColor;
	
	public RecordOperationAdapter(Context context, boolean enable, DialogCallback listener) {
		
		this.enabled = enable;
		this.listener = listener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both text colours are resolved once here rather than on every bind.
		enabledColor = context.getResources().getColor(R.color.black);
		disabledColor = context.getResources().getColor(R.color.gray);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		
		// The item is the position itself, since the rows carry no data of their own.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.record_operation_item, null, false);
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
			holder.clearView = (TextView) convertView.findViewById(R.id.clear);
			holder.dividerView = (ImageView) convertView.findViewById(R.id.divider1);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind so the captured position matches the row; setOnClickListener also
		// makes the row clickable, so the disabled case below must call setClickable(false) after
		// it.
		holder.rowLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.onItemClick(position);
			}
		});
		
		if(position == 0) {
			
			holder.dividerView.setVisibility(View.INVISIBLE);
			if(enabled) {
				holder.rowLayout.setBackgroundResource(R.drawable.view_dialog_top_btn);
				holder.rowLayout.setClickable(true);
				holder.clearView.setTextColor(enabledColor);				
			}else {
				// A disabled first row loses its pressed-state background and is drawn in the grey
				// colour.
				holder.rowLayout.setBackgroundResource(0);
				holder.clearView.setTextColor(disabledColor);
				holder.rowLayout.setClickable(false);
			}
			holder.clearView.setText(R.string.clear_fileAndRecord); 
		}else {
			
			holder.rowLayout.setBackgroundResource(R.drawable.view_dialog_bottom_btn);
			// The divider is visible only on the second row.
			holder.dividerView.setVisibility(View.VISIBLE);
			holder.rowLayout.setClickable(true);
			holder.clearView.setText(R.string.clear_record);
			holder.clearView.setTextColor(enabledColor);
		}
		
		return convertView;
	}
	
	
	class ViewHolder
	{
        public RelativeLayout rowLayout;
        public ImageView dividerView;
        public TextView clearView;
    }
}
