/*
 * Backs a list of incoming web transfers. Each row shows a task's name, formatted size and
 * category icon. A running transfer shows a progress bar and a cancel button, and a finished one
 * shows an open button. The adapter works on the caller's task list directly, so addItem and
 * removeItem change that list and redraw it. Other changes to a task's fields appear only on the
 * next redraw.
 */
package com.fc.share.ui.activity.webtransfer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.util.ShareUtil;

import java.util.List;

public class WebTransferRecvAdapter extends BaseAdapter {
	private WebTransferRecvActivity activity;
	/**
	 * Held as given, not copied; indexes in this list are the row positions.
	 */
	private List<WebTransferTask> items;

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		public TextView name;
		public ImageView icon;
		public TextView size;
		public LinearLayout root;
		public Button cancel;
		public Button operate;
		public ProgressBar progress;
	}

	public WebTransferRecvAdapter(WebTransferRecvActivity context, List<WebTransferTask> _items) {
		activity = context;
		items = _items;
	}

	/**
	 * A bgResId of 0 clears any background left over from a recycled row.
	 */
	private void setIconStyle(ImageView icon, ImageView.ScaleType scaleType, int resId, int bgResId) {
		icon.setScaleType(scaleType);
		icon.setImageResource(resId);
		icon.setBackgroundResource(bgResId);
	}

	/**
	 * Categories 3, 4, 5, 6 and 10 get a fixed centred drawable on a shaped background. Every
	 * other value, including unmatched ones, gets a per-file icon stretched to fit with no
	 * background.
	 */
	private void bindIcon(ImageView icon, String filename) {
		int category = FileCategory.getCategory(filename);
		switch (category) {
		case 3:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_app, R.drawable.bg_shape_file_app);
			break;

		case 4:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_music, R.drawable.bg_shape_file_music);
			break;

		case 5:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_picture, R.drawable.bg_shape_file_picture1);
			break;

		case 6:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_video, R.drawable.bg_shape_file_video);
			break;

		case 10:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact, R.drawable.bg_shape_file_contact);
			break;

		case 1:
		case 2:
		case 7:
		case 8:
		case 9:
		default:
			setIconStyle(icon, ImageView.ScaleType.FIT_XY, FileCategory.getIconRes(category, filename), 0);
			break;
		}
	}

	/**
	 * Linear scan comparing path with each taskId; returns the first matching index, or -1 when
	 * nothing matches.
	 */
	public int indexOfPath(String path) {
		for (int i = 0, count = items.size(); i < count; i++) {
			if (items.get(i).taskId.equals(path)) {
				return i;
			}
		}
		return -1;
	}

	public void addItem(WebTransferTask item) {
		if (items != null) {
			items.add(item);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Redraws only when the item was actually found and removed.
	 */
	public void removeItem(WebTransferTask item) {
		if (items != null && items.remove(item)) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is offered; otherwise its holder comes back
		// from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(activity, R.layout.aty_webtransfer_recv_item, null);
			holder.root = (LinearLayout) view.findViewById(R.id.root);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.size = (TextView) view.findViewById(R.id.size);
			holder.cancel = (Button) view.findViewById(R.id.cancel);
			holder.operate = (Button) view.findViewById(R.id.operate);
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final WebTransferTask task = items.get(position);
		holder.name.setText(task.fileName);
		holder.size.setText(ShareUtil.formatSize(task.fileSize));

		this.bindIcon(holder.icon, task.fileName);

		// 判断完成状态
		if (task.status == 2) {
			// Both branches set every control's visibility because a recycled row may still carry
			// the other state's settings.
			holder.progress.setVisibility(View.INVISIBLE);
			holder.cancel.setVisibility(View.INVISIBLE);
			holder.operate.setVisibility(View.VISIBLE);
			holder.operate.setTag(task.savePath);

			// 绑定打开事件
			activity.bindFileActions(holder.icon, holder.operate, task.savePath);
		}
		// 传输中
		else {
			holder.progress.setVisibility(View.VISIBLE);

			// 设置进度
			int progress = 1000; // 最大进度是1000
			// The bar runs from 0 to 1000, so 250 of 1000 bytes gives 250. A zero or negative size
			// leaves the bar full, overshoot is capped at 1000, and 1000L keeps the product in
			// long arithmetic.
			if (task.fileSize > 0) {
				progress = (int) (task.received * 1000L / task.fileSize);
				if (progress > 1000) {
					progress = 1000;
				}
			}
			holder.progress.setProgress(progress);

			holder.operate.setVisibility(View.INVISIBLE);
			holder.cancel.setVisibility(View.VISIBLE);
			// The click only sets the task's status to 3; nothing else happens in this handler.
			holder.cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					task.status = 3;
				}
			});
		}

		return view;
	}

}
