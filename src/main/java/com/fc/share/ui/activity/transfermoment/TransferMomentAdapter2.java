/*
 * Binds a list of ShareResult entries to an expandable list, with one group row per entry and one
 * of four row layouts chosen by the entry's code: a plain text label, an outgoing file task, an
 * incoming file task, or a ShareInfo message. Task rows show the peer avatar, the file count and
 * the total size, plus either a cancel button or a resend/forward action depending on task status.
 * Each task row's holder owns a Handler. That Handler is registered with FileSocketServer for
 * outgoing tasks, or attached to the ReceiveTask from ReceiveFileClient for incoming ones, so
 * later status messages can switch the row's buttons without a rebind. The activity supplies the
 * cancel, send and notification actions that rows and handlers call.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.ProtocolConfig;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModelTask;
import com.fc.share.cache.TaskManager;
import com.fc.share.download.ReceiveFileClient;
import com.fc.share.download.ReceiveTask;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.ui.model.ShareInfo;
import com.fc.share.ui.model.ShareResult;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public abstract class TransferMomentAdapter2 extends BaseExpandableListAdapter {
    /**
     * Used as the inflation context for label rows and as the target of the cancel, resend and
     * notification calls made from row listeners and holder handlers.
     */
    private TransferDoorActivity activity;
    /**
     * Null until setItems is called; getGroupCount reports 0 in that case, so the list never asks
     * for a position.
     */
    private List<ShareResult> items;

    public TransferMomentAdapter2(TransferDoorActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the reference is replaced and nothing is notified, so the caller has to trigger
     * notifyDataSetChanged for the list to redraw.
     */
    public void setItems(List<ShareResult> items) {
        this.items = items;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ShareResult result = items.get(groupPosition);
        // Codes 2 and 3 carry a ModelTask whose children are looked up by index; code 4 returns
        // the entry's whole data object for any child index; code 1 and unknown codes give null.
        switch (result.code) {
            case 2:
            case 3:
                ModelTask task2 = (ModelTask) result.data;
                return task2.getChildrenData(childPosition);
            case 4:
                return result.data;
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        ShareResult result = items.get(groupPosition);
        return result;
    }

    @Override
    public int getGroupCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Maps entry code to view type: 1→0 label, 2→1 outgoing task, 3→2 incoming task, 4→3
        // message, and any other code falls back to the label layout. The list recycles
        // convertView only within one type, which is why each case in getGroupView can cast the
        // tag to its own holder class.
        ShareResult result = items.get(groupPosition);
        switch (result.code) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
        }
        return 0;
    }

    @Override
    public int getGroupTypeCount() {
        // Must equal the number of distinct values getGroupType can return, 0 to 3.
        return 4;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        switch (type) {
            case 0: {
                GroupHolder holder = null;
                if (convertView == null) {
                    holder = new GroupHolder();
                    // Label rows inflate with the activity itself, while task and message rows use
                    // the application context.
                    convertView = View.inflate(activity, R.layout.view_client_onoffline, null);
                    holder.groupLabel = (TextView) convertView.findViewById(R.id.clientOnOffline);
                    convertView.setTag(holder);
                } else {
                    holder = (GroupHolder) convertView.getTag();
                }
                // The text comes from data.toString(), so any object stored for code 1 is shown by
                // its string form.
                holder.groupLabel.setText(items.get(groupPosition).data.toString());
            }
                break;

            case 1: {
                SendFileHolder holder = null;
                if (convertView == null) {
                    holder = new SendFileHolder();
                    convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile, null);

                    holder.avatar = (CircularImageView) convertView.findViewById(R.id.avater);
                    holder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
                    holder.operationLayout = (RelativeLayout) convertView.findViewById(R.id.operationRL);
                    holder.operationIcon = (ImageView) convertView.findViewById(R.id.operation);
                    holder.sender = (TextView) convertView.findViewById(R.id.sender);
                    holder.fileInfo = (TextView) convertView.findViewById(R.id.fileinfor);

                    convertView.setTag(holder);
                } else {
                    holder = (SendFileHolder) convertView.getTag();
                }
                // Every field is rebound on each call because a recycled holder may still hold
                // another task; taskId and targetId are what the holder's Handler matches incoming
                // messages against.
                final ModelTask task = (ModelTask) items.get(groupPosition).data;
                // Source type 1 with no server address, so an outgoing row asks for the avatar
                // stored locally under headName.
                loadAvatar(holder.avatar, 1, task.headName, "");
                holder.sender.setText("发至：" + task.nick);
                holder.fileInfo.setText(task.getAllFileCount() + "个文件，共" + ShareUtil.formatSize(task.getAllFileSize()));
                holder.position = groupPosition;
                holder.taskId = task.taskId;
                holder.targetId = task.targetId;
                holder.type = task.type;
                // Kept so the Handler acts on the task bound most recently, not on whatever sits
                // at this position later.
                holder.boundTask = task;
                // Statuses 0 and 1 show only the cancel button, and 2, 3 and 4 show only the
                // resend icon; any other status changes neither, leaving what a recycled row last
                // showed.
                switch (task.getStatus()) {
                    case 0:
                    case 1:
                        holder.operationLayout.setVisibility(View.INVISIBLE);
                        holder.cancelButton.setVisibility(View.VISIBLE);
                        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The cancel notice goes to the peer first, then the local task is
                                // stopped by the same taskId and targetId pair.
                                activity.sendCancelNotice(task.taskId, "", "", task.targetId);
                                // 取消任务，即发送停止通知
                                TaskManager.getInstance().stopTask(task.taskId, task.targetId);
                            }
                        });
                        break;
                    case 2:
                    case 3:
                    case 4:
                        holder.operationLayout.setVisibility(View.VISIBLE);
                        holder.cancelButton.setVisibility(View.INVISIBLE);
                        holder.operationIcon.setImageResource(R.drawable.icon_re);
                        holder.operationLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Resend passes the task's type and data to the activity's send
                                // entry point.
                                activity.sendTaskData(task.type,task.data);
                            }
                        });
                        break;
                }
                // Registered on every bind, so the server's messages for this task reach the
                // Handler of whichever holder currently shows it; a holder that was rebound
                // ignores them because its task key no longer matches.
                FileSocketServer.getInstance().registerFileHandler(task.taskId, task.targetId, holder.handler);
            }
                break;

            case 2: {
                SendFileHolder holder = null;
                if (convertView == null) {
                    holder = new SendFileHolder();
                    convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile, null);

                    holder.avatar = (CircularImageView) convertView.findViewById(R.id.avater);
                    holder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
                    holder.operationLayout = (RelativeLayout) convertView.findViewById(R.id.operationRL);
                    holder.operationIcon = (ImageView) convertView.findViewById(R.id.operation);
                    holder.sender = (TextView) convertView.findViewById(R.id.sender);
                    holder.fileInfo = (TextView) convertView.findViewById(R.id.fileinfor);

                    convertView.setTag(holder);
                } else {
                    holder = (SendFileHolder) convertView.getTag();
                }
                final ModelTask task = (ModelTask) items.get(groupPosition).data;
                // Source type 3 with task.serverIp, so the avatar for an incoming task is
                // requested from that server address.
                loadAvatar(holder.avatar, 3, task.headName, task.serverIp);
                holder.sender.setText("来自：" + task.nick);
                holder.fileInfo.setText(task.getAllFileCount() + "个文件，共" + ShareUtil.formatSize(task.getAllFileSize()));
                holder.position = groupPosition;
                holder.taskId = task.taskId;
                holder.targetId = task.targetId;
                holder.type = task.type;
                holder.boundTask = task;
                switch (task.getStatus()) {
                    case 0:
                    case 1:
                        holder.operationLayout.setVisibility(View.INVISIBLE);
                        holder.cancelButton.setVisibility(View.VISIBLE);
                        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.sendCancelNotice(task.taskId, "", "", task.targetId);
                                // 取消任务，即发送停止通知
                                TaskManager.getInstance().stopTask(task.taskId, task.targetId);
                            }
                        });
                        break;
                    case 2:
                    case 3:
                    case 4:
                        boolean hasSuccess = task.data.hasRecvSuccessFile();// 是否有接收到的成功的文件，用于转发
                        holder.cancelButton.setVisibility(View.INVISIBLE);
                        // Forwarding is offered only when at least one file was received; with
                        // none, the operation area stays hidden and the row has no action.
                        if (hasSuccess) {
                            holder.operationLayout.setVisibility(View.VISIBLE);
                            holder.operationIcon.setImageResource(R.drawable.icon_forward);
                            holder.operationLayout.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    activity.sendTaskData(task.type,task.data);
                                }
                            });
                        } else {
                            holder.operationLayout.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
                // addTask may return null, in which case no Handler is attached and this row
                // changes only on its next bind.
                ReceiveTask dtask = ReceiveFileClient.getInstance().addTask(task);
                if (dtask != null) {
                    dtask.setHandler(holder.handler);
                }
            }
                break;
            case 3: {
                SendFileHolder holder = null;
                if (convertView == null) {
                    holder = new SendFileHolder();
                    convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile, null);

                    holder.avatar = (CircularImageView) convertView.findViewById(R.id.avater);
                    holder.operationIcon = (ImageView) convertView.findViewById(R.id.operation);
                    holder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
                    holder.sender = (TextView) convertView.findViewById(R.id.sender);
                    holder.fileInfo = (TextView) convertView.findViewById(R.id.fileinfor);

                    convertView.setTag(holder);
                } else {
                    holder = (SendFileHolder) convertView.getTag();
                }
                // For this view type the data is a ShareInfo; status 10 picks a locally stored
                // avatar, and any other status asks the server at share.account.
                final ShareInfo share = (ShareInfo) items.get(groupPosition).data;
                if (share.status == 10) {
                    loadAvatar(holder.avatar, 1, share.message, "");
                } else {
                    loadAvatar(holder.avatar, 3, share.message, share.account);
                }
                // The url field fills the sender slot and the info line is fixed text;
                // operationLayout is never looked up for this layout, so only the icon and cancel
                // button are hidden.
                holder.sender.setText(share.url);
                holder.fileInfo.setText("发言");
                holder.operationIcon.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.INVISIBLE);
            }
                break;
        }

        return convertView;
    }

    /**
     * Custom heads get the first built-in icon at once, then the loaded bitmap replaces it when
     * the loader delivers a non-null one; start, cancel and failure leave the placeholder.
     * Built-in heads map directly to an icon through getHeadIndex. fromType and ipServer are
     * copied into the request's source type and server address.
     */
    private void loadAvatar(final CircularImageView avater, final int fromType, final String headName,
            final String ipServer) {//type==1,为本地保存的地址，type==3，为服务器地址
        if (ShareUtil.isCustomHead(headName)) {
            avater.setImageResource(ProtocolConfig.headIconIds[0]);

            // path and cachePath are the same file under the head directory, keyed by
            // headName.
            String ddefaultPath = ShareUtil.getSdcardPath() + "/"
                    + ShareUtil.getHeadFileName(headName);

            ImageRequest request = new ImageRequest();
            request.sourceType = fromType;
            request.serverIp = ipServer;
            request.path = ddefaultPath;// 默认头像地址
            request.cachePath = ddefaultPath;
            request.type = 7;
            request.cacheKey = headName;
            ImageLoader.getInstance().load(request, avater, new ImageLoadListener() {

                @Override
                public void onLoadStart(ImageRequest request, View view) {
                }

                @Override
                public void onLoadCancelled(ImageRequest request, View view) {
                }

                @Override
                public void onLoadComplete(ImageRequest request, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        avater.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
                }
            });
        } else {
            avater.setImageResource(ProtocolConfig.headIconIds[ShareUtil.getHeadIndex(headName)]);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Tag for label rows, holding the one TextView so that rebinding skips findViewById.
     */
    private class GroupHolder {
        public TextView groupLabel;
    }

    /**
     * Tag for task and message rows. Besides the views, it keeps the bound task's identity; its
     * Handler is created on the thread that builds the holder (the UI thread during getGroupView)
     * and updates these same views when a status message arrives.
     */
    class SendFileHolder {
        public TextView sender;
        public TextView fileInfo;
        public CircularImageView avatar;
        public ImageView operationIcon;
        public RelativeLayout operationLayout;
        public Button cancelButton;
        public String taskId;
        public String targetId;
        public int position;
        public int type;
        public ModelTask boundTask;
        /**
         * Time of the last accepted forward/resend tap from the Handler's listener; it starts at
         * 0, so the first tap always passes.
         */
        private long lastClickTime;
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 11: {
                        // Message 11 carries the task key taskId+targetId in obj and the new
                        // status in arg1; a mismatch means this holder now shows another task, so
                        // the message is dropped. For example, taskId "a1" with targetId "b2"
                        // matches only obj "a1b2".
                        if ((taskId + targetId).equals(msg.obj.toString())) {
                            switch (msg.arg1) {
                                // Statuses 0 and 1 restore the cancel state; every other value,
                                // not only 2 to 4, is handled as finished.
                                case 0:
                                case 1:
                                    operationLayout.setVisibility(View.INVISIBLE);
                                    cancelButton.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    boolean hasSuccess = true;// 是否有接收到的成功的文件，用于转发
                                    cancelButton.setVisibility(View.INVISIBLE);
                                    // The task stored at the last bind is used, so later changes to
                                    // items do not affect which task this row acts on.
                                    ModelTask task = boundTask;
                                    // Type 9 is handled as a received task, so forwarding depends
                                    // on whether any file arrived. Other types get the resend
                                    // icon, always show it, and ask the activity to refresh its
                                    // transfer notification.
                                    if (task.type == 9) {
                                        hasSuccess = task.data.hasRecvSuccessFile();
                                        operationIcon.setImageResource(R.drawable.icon_forward);
                                    } else {
                                        operationIcon.setImageResource(R.drawable.icon_re);
                                        activity.updateTransferNotification();
                                    }
                                    if (hasSuccess) {
                                        operationLayout.setVisibility(View.VISIBLE);
                                        operationLayout.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // 防止重复点击
                                                if (System.currentTimeMillis() - lastClickTime > 800) {
                                                    // Taps less than 800 ms after the last accepted one
                                                    // are ignored: taps at 1000 and 1500 ms send once,
                                                    // and a third tap at 1900 ms sends again. The time
                                                    // lives in the holder, so it survives the listener
                                                    // being replaced.
                                                    lastClickTime = System.currentTimeMillis();
                                                    activity.sendTaskData(task.type, task.data);
                                                }
                                            }
                                        });
                                    } else {
                                        operationLayout.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                            }
                        }
                    }
                        break;
                }
            };
        };
    }
}
