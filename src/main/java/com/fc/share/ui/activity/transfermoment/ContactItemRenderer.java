/*
 * Renders one child row of the transfer list for a group of contact items and keeps it current
 * while the transfer runs. getView inflates or reuses the row and points its ContactItemHolder at
 * the child's ModelCategoryList. When a ReceiveTask exists for the task, it registers the holder's
 * handler for every sub-task, and it then calls bindStatus for the first draw. Later, messages
 * with what 12 reach that handler, which passes each matching sub-task to the activity and to
 * updateItemStatus. The holder's data fields are shared by getView, the handler and the click
 * listeners, so getView sets them before it registers the handler.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.cache.TaskManager;
import com.fc.share.download.ReceiveFileClient;
import com.fc.share.download.ReceiveTask;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class ContactItemRenderer {
	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;
	public ContactItemRenderer(TransferMomentAdapter adapter,TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter=adapter;
	}

	/**
	 * Per-row view cache and per-row state. One instance is stored as the row view's tag and comes
	 * back when the list recycles that view, so getView rewrites its data fields on every bind.
	 */
	class ContactItemHolder {
		public ModelCategoryList categoryList;
		public String targetId;
		public String taskId;
		public LinearLayout root;
		public ImageView icon;
		public TextView name;
		public TextView size;
		public TextView error;
		public Button cancel;
		public Button operate;
		public ProgressBar progress;
		public ImageView topDivider;
		/**
		 * Sum of all items' sizes from getTypeTaskSize, used as the divisor of the 0..1000
		 * progress scale and as the total in the size text.
		 */
		public long totalSize;
		public int fileType;
		/**
		 * Position of this row, handed back to the adapter so the activity can be told which
		 * category an update belongs to.
		 */
		public int groupPosition;
		public int childPosition;

		/**
		 * The no-argument Handler constructor binds it to the looper of the thread that builds the
		 * holder, which is the thread running getView, so updates are handled where the views may
		 * be touched.
		 */
		public Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case 12:
	                // status update of one sub-task
	                ShareHistory history=(ShareHistory) msg.obj;
	                // A message belongs to an item when name, path and note joined together equal
	                // taskId, subTaskId and targetId joined together; history.height is then used
	                // as the status and history.time as the byte count.
	                String id=history.name+history.path+history.note;
		            for(ModelCategoryItem item:categoryList.dataList){
		                String id2=taskId+item.subTaskId+targetId;
		                if(id.equals(id2)){
		                	// The activity is told first, with this row's category looked up from
		                	// its stored positions, and then the row itself is redrawn.
		                	activity.updateProgress(history.name+history.note,history.path,history.height,adapter.getCategoryForPosition(groupPosition, childPosition),history.time);
		                	updateItemStatus(item, history.path, history.height, history.time);
		                }
		            }
	            	break;
	            default:
	                break;
	            }
	        }
		};
		/**
		 * Collects the items whose status is 2; these are the ones the Open button hands on to
		 * ContactsImportActivity.
		 */
		private List<ModelCategoryItem> getCompletedItems() {
	        List<ModelCategoryItem> completedItems=new ArrayList<ModelCategoryItem>();
	        for(ModelCategoryItem item:categoryList.dataList){
	        	if(item.getStatus()==2){
	        		completedItems.add(item);
	        	}
	        }
	        return completedItems;
		}
		// transferred bytes of all items except the given sub-task
		public long getProgressExcluding(String subTaskId) {
			long progress=0;
			// Running items add the bytes done so far, waiting items add nothing, and every other
			// status counts as the item's full size. For example, 500 running at 300, 400 waiting
			// and 700 at status 2 give 300 + 0 + 700 = 1000.
			for(ModelCategoryItem item:categoryList.dataList){
				if(!item.subTaskId.equals(subTaskId)){
					if(item.getStatus()==1){
						progress+=item.getProgress();
					}else if(item.getStatus()==0){
						continue;
					}else{
						progress+=item.getTotalSize();
					}
				}
			}
			return progress;
		}
		/**
		 * Redraws the row from one sub-task's update: status 1 refreshes the combined progress,
		 * and any other status changes the row only once no item is still waiting or running.
		 */
		public void updateItemStatus(ModelCategoryItem item,String path, int max,long progress) {
			if(max==1){
				this.progress.setVisibility(View.VISIBLE);
				// The running item's new byte count replaces its stored one, so the other items
				// are summed without it and the new count is added on top.
				long current=getProgressExcluding(item.subTaskId)+progress;
				// The scale is 0..1000 to match setMax(1000), so 300 of 1200 bytes gives 250.
				int percent=totalSize>0?(int)(current*1000/totalSize):0;
				// Counts past the total, for example 1300 of 1200 bytes giving 1083, are held at a
				// full bar, and the text then shows the total instead.
				if(percent>1000){
					percent=1000;
					current=totalSize;
				}
				this.progress.setProgress(percent);
				// Stored after drawing, so later sums made for other items include this count.
				item.setProgress(progress);
				size.setText(
						ShareUtil.formatSize(current)
						+ "/" + ShareUtil.formatSize(totalSize));
			}else{
				if(!isAllFinished()){
					return;
				}
				// Collected once here and captured by the listener, so Open passes on the items
				// that were complete at this moment.
				final List<ModelCategoryItem> completedItems = getCompletedItems();
				if(completedItems.size()>0){
					size.setText(ShareUtil.formatSize(totalSize));
					error.setVisibility(View.INVISIBLE);
					cancel.setVisibility(View.INVISIBLE);
					this.progress.setVisibility(View.INVISIBLE);
					operate.setVisibility(View.VISIBLE);
					operate.setText(R.string.operate_open);
					operate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The shared AppState list is replaced, not appended to, before
							// ContactsImportActivity starts with from set to 0.
							AppState.categoryItems.clear();
							AppState.categoryItems.addAll(completedItems);
							Bundle b=new Bundle();
							b.putInt("from", 0);
							ActivityUtil.startActivity(activity, ContactsImportActivity.class,b);
						}
					});
				}else{
					// When no item completed, the incoming status picks the text: 3 shows the
					// cancelled message and 4 the interrupted one; other values leave the row
					// unchanged.
					if(max==3){
						size.setText(ShareUtil.formatSize(totalSize));
						error.setVisibility(View.VISIBLE);
						error.setText("已取消");
						cancel.setVisibility(View.INVISIBLE);
						this.progress.setVisibility(View.INVISIBLE);
						operate.setVisibility(View.INVISIBLE);
					}else if(max==4){
						size.setText(ShareUtil.formatSize(totalSize));
						error.setVisibility(View.VISIBLE);
						error.setText("传输中断");
						cancel.setVisibility(View.INVISIBLE);
						this.progress.setVisibility(View.INVISIBLE);
						operate.setVisibility(View.INVISIBLE);
					}
				}
			}
            
		}
		// status 0 and 1 mean an item is still waiting or running
		public boolean isAllFinished() {
			// An empty list counts as all finished.
			boolean allFinished = true;
			for(ModelCategoryItem item:categoryList.dataList){
				int itemStatus=item.getStatus();
				if(itemStatus==0||itemStatus==1){
					allFinished=false;
					break;
				}
			}
			return allFinished;
		}
	}
	/**
	 * First draw of the row from the stored item states, following the same rules as
	 * updateItemStatus but without a fresh update.
	 */
	private void bindStatus(final ModelTask task, final ContactItemHolder holder) {
		if(holder.isAllFinished()){
			final List<ModelCategoryItem> completedItems = holder.getCompletedItems();
			if(completedItems.size()>0){
				holder.size.setText(ShareUtil.formatSize(holder.totalSize));
				holder.error.setVisibility(View.INVISIBLE);
				holder.cancel.setVisibility(View.INVISIBLE);
				holder.progress.setVisibility(View.INVISIBLE);
				holder.operate.setVisibility(View.VISIBLE);
				holder.operate.setText(R.string.operate_open);
				holder.operate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppState.categoryItems.clear();
						AppState.categoryItems.addAll(completedItems);
						Bundle b=new Bundle();
						b.putInt("from", 0);
						ActivityUtil.startActivity(activity, ContactsImportActivity.class,b);
					}
				});
			}else{
				// Without a fresh status, the first item's status picks the message, so at least
				// one item is needed here.
				int max=holder.categoryList.dataList.get(0).getStatus();
				if(max==3){
					holder.size.setText(ShareUtil.formatSize(holder.totalSize));
					holder.error.setVisibility(View.VISIBLE);
					holder.error.setText("已取消");
					holder.cancel.setVisibility(View.INVISIBLE);
					holder.progress.setVisibility(View.INVISIBLE);
					holder.operate.setVisibility(View.INVISIBLE);
				}else if(max==4){
					holder.size.setText(ShareUtil.formatSize(holder.totalSize));
					holder.error.setVisibility(View.VISIBLE);
					holder.error.setText("传输中断");
					holder.cancel.setVisibility(View.INVISIBLE);
					holder.progress.setVisibility(View.INVISIBLE);
					holder.operate.setVisibility(View.INVISIBLE);
				}
			}
		}else{
			// Passing "-1" drops only an item whose sub-task id is "-1", so this sums the progress
			// of the whole list.
			long progress= holder.getProgressExcluding("-1");
			holder.progress.setVisibility(View.VISIBLE);
			int percent=holder.totalSize>0?(int)(progress*1000/holder.totalSize):0;
			if(percent>1000){
				percent=1000;
				progress=holder.totalSize;
			}
			holder.progress.setProgress(percent);
			holder.size.setText(
					ShareUtil.formatSize(progress)
					+ "/" + ShareUtil.formatSize(holder.totalSize));
			holder.operate.setVisibility(View.INVISIBLE);
			holder.error.setVisibility(View.INVISIBLE);
			holder.cancel.setVisibility(View.VISIBLE);
			// The listener is set on every bind, so a recycled row cancels the task it now shows.
			// isFastDoubleClick drops rapid repeat taps, and the cancel notice is sent before the
			// local task of type 6 is cancelled.
			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!ShareUtil.isFastDoubleClick()){
						activity.sendCancelNotice(task.taskId,"6", "",task.targetId);
						TaskManager.getInstance().cancelTaskType(task.taskId,task.targetId,6);
					}
				}
			});
		}
            
		
	}

	/**
	 * Builds or reuses the row for one child: a view is inflated only when no recycled view is
	 * given, and otherwise the holder is read back from its tag.
	 */
	public View getView(final ModelTask task, final int groupPosition, final int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		ContactItemHolder holder = null;
		if (view == null) {

			holder = new ContactItemHolder();
			view = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile_item, null);
			holder.root = (LinearLayout) view.findViewById(R.id.root);
			holder.topDivider= (ImageView) view.findViewById(R.id.topDivider);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.size = (TextView) view.findViewById(R.id.size);
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			holder.error = (TextView) view.findViewById(R.id.error);
			holder.cancel = (Button) view.findViewById(R.id.cancel);
			holder.operate = (Button) view.findViewById(R.id.operate);
			// The bar runs from 0 to 1000, so progress moves in tenths of a percent.
			holder.progress.setMax(1000);
			holder.progress.setProgress(0);
			view.setTag(holder);
		} else {
			holder = (ContactItemHolder) view.getTag();
		}
		// Task and target ids are cleared before the new child's values are loaded further down.
		holder.taskId="";
		holder.targetId="";
		holder.groupPosition=groupPosition;
		holder.childPosition=childPosition;
		// A group with one child type gets the standalone background and no divider; otherwise
		// each row shows a divider and a center background, or a bottom one for the last child.
		if(adapter.getFileTypeCount(groupPosition)==1){
			holder.topDivider.setVisibility(View.INVISIBLE);
			holder.root.setBackgroundResource(R.drawable.item_bg);
		}else{
			holder.topDivider.setVisibility(View.VISIBLE);
			if(isLastChild){
				holder.root.setBackgroundResource(R.drawable.item_bg_bottom);
			}else{
				holder.root.setBackgroundResource(R.drawable.item_bg_center);
			}
			// setBackgroundResource can apply the drawable's own padding, so the padding is reset
			// after the background is chosen.
			holder.root.setPadding(0, 0, 0, 0);
		}
		holder.categoryList=(ModelCategoryList) adapter.getChild(groupPosition, childPosition);
		holder.taskId = task.taskId;
		holder.targetId = task.targetId;
		holder.totalSize= holder.categoryList.getTypeTaskSize();
		holder.categoryList.setSubTaskSize();
        // Handlers are registered only when a receive task exists for this task and target;
        // without one the row shows its stored state and gets no live updates.
        ReceiveTask receiveTask=ReceiveFileClient.getInstance().getTask(holder.taskId, holder.targetId);
        if (receiveTask!=null) {
            for(ModelCategoryItem item:holder.categoryList.dataList){
            	receiveTask.putHandler(holder.taskId,item.subTaskId,holder.targetId,holder.handler);
            }
        }
    	holder.size.setText(ShareUtil.formatSize(holder.totalSize));
		holder.fileType = adapter.getGroupType2(groupPosition, childPosition);
		Logger.logError( "tag","fileType=="+holder.fileType);
		// The name is the item count followed by the contacts suffix, so 3 items show 3个联系人.
		holder.name.setText(holder.categoryList.dataList.size()+"个联系人");
	    // The icon uses the first file of the first item, so both the item list and that item's
	    // file list need at least one entry.
	    String path2=holder.categoryList.dataList.get(0).fileList.get(0).url;
	    ModeFileInfor file=holder.categoryList.dataList.get(0).fileList.get(0);
        bindIcon(holder.icon, holder.fileType, path2,task.serverIp,file);
        // Status is bound last because it reads categoryList and totalSize, which are set above.
        bindStatus(task, holder);
		return view;
	}
	/**
	 * Only file type 6 sets an icon, the contact drawable on its colored background; other types
	 * leave the icon as it was.
	 */
	private void bindIcon(ImageView icon, int fileType, String path, String serverIp, final ModeFileInfor file) {
		ShareUtil.getStoragePath();
		ShareUtil.getFileName(path);
		if (fileType == 6) {
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact,
					R.drawable.bg_shape_file_contact);
		}
	}
	private void applyIconStyle(ImageView icon, ImageView.ScaleType scaleType, int iconRes, int bgRes) {
		icon.setScaleType(scaleType);
		icon.setImageResource(iconRes);
		icon.setBackgroundResource(bgRes);
	}

}
