/*
 * Builds the rows of a dialog's option list from a string array, one option per row. Tapping a row
 * passes its index to the DialogCallback's onItemSelected. Backgrounds depend on position, so the
 * first and last rows get their own edge drawables.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

public class OptionListAdapter extends BaseAdapter {
	private String[] options;
	private LayoutInflater inflater;
	private DialogCallback listener;
	
	public OptionListAdapter(Context context, String[] options, DialogCallback listener) {
		this.options = options;
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, rather than the option string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OptionViewHolder holder = null;
		View rowView = null;
		if (convertView == null) {
			holder = new OptionViewHolder();
			rowView = inflater.inflate(R.layout.dialog_question_item, null, false);
			holder.root = (RelativeLayout)rowView.findViewById(R.id.rl);
			holder.title = (TextView)rowView.findViewById(R.id.clear);
			holder.divider = (ImageView) rowView.findViewById(R.id.divider1);
			rowView.setTag(holder);
		}
		else {
			holder = (OptionViewHolder)convertView.getTag();
			rowView = convertView;
		}
		
		//设置数据
		//设置listener
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is replaced on every bind, so a recycled row reports the position
				// it now shows.
				listener.onItemSelected(position);
			}
		});
		
		holder.title.setText(options[position]);
		
		// Visibility is reset first because a recycled view may have been the first row, whose
		// divider was hidden.
		holder.divider.setVisibility(View.VISIBLE);
		//第一个选项和最后一个选项设置为特殊的背景，第一个选项隐藏掉分割线
		if (position==0) {
			holder.divider.setVisibility(View.INVISIBLE);
			holder.root.setBackgroundResource(R.drawable.view_dialog_top_btn);
		}
		else if (position==options.length-1) {
			// With three options, rows 0, 1 and 2 get the top, middle and bottom backgrounds. With
			// a single option, row 0 takes the top branch and never gets the bottom background.
			holder.root.setBackgroundResource(R.drawable.view_dialog_bottom_btn);
		}
		else {//中间选项使用普通背景
			holder.root.setBackgroundResource(R.drawable.selector_bg_white_gray);
		}
		return rowView;
	}
	
	
	class OptionViewHolder{
		public RelativeLayout root;
		public TextView title;
		public ImageView divider;
	}
}
