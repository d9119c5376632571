/*
 * Lists received contact files for ContactsImportActivity, which supplies the count and each
 * position's name, size and save path. The adapter only inflates or reuses row views and fills
 * them from those calls.
 */
package com.fc.share.ui.activity.transfermoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class ContactsAdapter extends BaseAdapter {
	private ContactsImportActivity activity;
	public ContactsAdapter(ContactsImportActivity activity) {
		this.activity=activity;
	}
	@Override
	public int getCount() {
		return activity.getCount();
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, because all row data is fetched from the activity by
		// index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	class ContactRowHolder {
		public ImageView icon;
		public TextView name;
		public TextView size;
		public Button operate;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactRowHolder holder = null;
		// A new row is inflated only when the list offers none to recycle; otherwise the holder
		// stored in the tag is reused.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.importcontact_item, null);
			holder = new ContactRowHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.operate = (Button) convertView.findViewById(R.id.operate);
			convertView.setTag(holder);
		} else {
			holder = (ContactRowHolder) convertView.getTag();
		}
        holder.name.setText(activity.getFileName(position));
        holder.size.setText(ShareUtil.formatSize(activity.getTotalSize(position)));
        // Set on every bind, so a reused row opens the file at its current position; the save path
        // is passed as both arguments of openFile.
        holder.operate.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ShareUtil.openFile(activity,activity.getSavePath(position),activity.getSavePath(position));
        	}
        });
		return convertView;
	}
}
