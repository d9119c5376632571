/*
 * Runs the screen of a live transfer group: the host owns the hotspot and server, and a joined
 * client talks to the host. Peers exchange files, chat messages and shake alerts here. initViews
 * builds the views through setupViews and then replays the current membership through
 * restoreState. Network results arrive in onResult, bus events arrive in onEvent, and background
 * threads and timers hand their work to the main thread as handler messages 1 to 6 in
 * handleMessage. Outgoing selections become ModelTaskData, then one saved ModelTask per recipient,
 * then a JSON announcement. Membership and transfer records live in the static AppState and are
 * torn down in exitDoor.
 */
package com.fc.share.ui.activity.transfermoment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.accesspoint.ShareListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.cache.TaskManager;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.UiItemGroups;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.PauseOnScrollListener;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.ModelClientSendFile;
import com.fc.share.data.model.ModelReqDownAppInfor;
import com.fc.share.data.model.ModelServerSendFile;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.model.ModelTaskData;
import com.fc.share.data.model.tagCancelFileModel;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.data.model.tagRecordList.CategoryItem;
import com.fc.share.data.model.tagRecordList.ClientItem;
import com.fc.share.data.model.tagRecordList.FileItem;
import com.fc.share.data.model.tagRecordList.MsgItem;
import com.fc.share.download.AppDownloader;
import com.fc.share.download.ReceiveFileClient;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.msg.server.ClientConnection;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareInfo;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.ui.model.ShareResult;
import com.fc.share.ui.model.ShareTarget;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback of its own Handler, an EventBus listener registered in setupViews,
 * a ConnectManager result callback, and the OnConfirmListener whose onConfirm opens the exit
 * dialog. The back key and the close area both reach that same dialog.
 */
public class TransferDoorActivity extends BaseActivity implements Handler.Callback, EventListener, ResultCallback, OnConfirmListener {

    private ViewTitle viewTitle;
    private RelativeLayout doorCloseLayout;
    private RelativeLayout friendsGroupLayout;
    private RelativeLayout sendLayout;
    private RelativeLayout blankLayout;
    private RelativeLayout sendMsgLayout;

    private TextView friendsNumberText;

    private ExpandableListView listView;
    private TransferMomentAdapter adapter;
    private Button sendFileButton;
    private ImageView sendMsgIcon;
    private EditText msgEditText;

    /**
     * The member panel is toggled by the friendsGroup area. It is shown again after membership
     * changes so that it redraws.
     */
    private ViewOnlineFirends groupView;

    /**
     * The value 1 shows the send-file button with a closed input bar. The value 2 shows the
     * message box, and the next tap on sendMsgRL sends the text. Handler message 2 resets it to 1.
     */
    private int inputMode = 1;
    /**
     * Set by handler message 1 when the bottom bar shrinks because the keyboard opened, and
     * cleared by message 2. While it is true, touches on the blank area only close the keyboard,
     * and exitDoor closes the keyboard first.
     */
    private boolean inputShowing = false;

    private ViewEventListener clickListener;

    /**
     * Built with this activity as its callback in setupViews. The confirm timer, SendFileThread,
     * the conversion threads and the hotspot listener all post message codes here instead of
     * touching views from their own threads.
     */
    private Handler handler;

    // wifi账号
    private String ssid;
    // wifi密码
    private String pwd;
    // 昵称
    private String nick;

    // 是不是群主
    private boolean isServer;
    // 是不是被解散了
    private boolean isDissolved;

    // 监听移动网络状态
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Created only on the host. The same instance is handed to stopHotspot in exitDoor.
     */
    private TransferCallback transferCallback;

    /**
     * The pending connection whose join confirmation is on screen. Message 5 reads it when the 20
     * second timeout fires.
     */
    private ClientConnection connectingClient;
    private DialogController confirmDialog;

    /**
     * Non-null only while a join confirmation is open. onClientJoin returns early while it is set,
     * so at most one confirmation dialog exists at a time.
     */
    private Timer timer;

    // 移动网络提示
    private TextView mobileTipText;

    /**
     * Both send and receive tasks of this session are held here. Every access to the list and to
     * totalTaskSize synchronizes on the list, because SendFileThread adds tasks from a worker
     * thread while the notification code reads it.
     */
    private List<ModelTask> taskList;
    private boolean inBackground;	// 在后台 显示通知
    /**
     * The sum of file sizes of the tasks in taskList. It is the denominator of the background
     * progress percentage and is reset to 0 when every task has finished.
     */
    private long totalTaskSize;

    /**
     * True after onResume and false once the user leaves to pick files. It decides whether a
     * tapped notification opens this screen or ChoiceFileActivity.
     */
    private boolean returnToDoor;

    /**
     * Cancel requests that arrived for a receive task before ReceiveFileClient held it. finishTask
     * replays a matching entry through cancelPendingRequest once the receive starts.
     */
    private List<tagCancelFileModel> pendingCancelList;

    /**
     * Registration with EventBus and ConnectManager happens first so onEvent and onResult can fire
     * as soon as restoreState starts any traffic. exitDoor undoes both registrations.
     */
    private void setupViews() {

        pendingCancelList = new ArrayList<tagCancelFileModel>();
        EventBus.getInstance().register(this);
        ConnectManager.getInstance().register(this);

        mobileTipText = (TextView) findViewById(R.id.mobileTip);
        mobileTipText.setVisibility(View.GONE);
        // 监听传输时候切换网络 wifi 到 流量
        if (AppState.clientInfo.isHost == 1) {
            // The receiver is registered only when isHost is 1. restoreState sets isServer from
            // the same check, and exitDoor unregisters the receiver only when isServer is true, so
            // the two stay paired.
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }

        // Created on the thread that runs initViews, so handleMessage runs there no matter which
        // thread posts.
        handler = new Handler(this);

        sendMsgLayout = (RelativeLayout) findViewById(R.id.sendMsgRL);
        sendLayout= (RelativeLayout) findViewById(R.id.sendRL);
        blankLayout= (RelativeLayout) findViewById(R.id.blank);

        // ssid and pwd are passed to groupView, and a client also uses ssid to remove the saved
        // network on exit. nick is posted with bus event 102 when result 1056 arrives.
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        nick = getIntent().getStringExtra("nick");

        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.setTitleRes(null, R.string.transferdoor_title);
        viewTitle.setBackMiss();

        doorCloseLayout = (RelativeLayout) findViewById(R.id.doorClose);
        friendsGroupLayout = (RelativeLayout) findViewById(R.id.friendsGroup);

        friendsNumberText = (TextView) findViewById(R.id.friendsNumber);

        listView = (ExpandableListView) findViewById(R.id.listView);
        RelativeLayout rl = (RelativeLayout) View.inflate(this, R.layout.view_list_foot, null);
        // The footer is added before setAdapter and is marked non-selectable, so it never takes
        // clicks.
        listView.addFooterView(rl, null, false);
        adapter = new TransferMomentAdapter(this);
        listView.setAdapter(adapter);
        expandAllGroups();
        // 屏蔽点击group的收起
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the group click, so groups stay expanded; addChatItem
                // also re-expands every group after each addition.
                return true;
            }
        });

        sendFileButton = (Button) findViewById(R.id.sendFile);
        sendMsgIcon = (ImageView) findViewById(R.id.sendMsg);
        msgEditText = (EditText) findViewById(R.id.editMsg);
        msgEditText.setVisibility(View.INVISIBLE);
        msgEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the draft at 1000 characters. A 1200 character paste keeps the first 1000,
                // rewrites the text and moves the cursor to the end. The rewrite fires this
                // callback again, but the length check then fails, so it does not loop.
                String text = msgEditText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.length() > 1000) {
                        text = text.substring(0, 1000);
                        msgEditText.setText(text);
                        msgEditText.setSelection(1000);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        groupView = (ViewOnlineFirends) findViewById(R.id.groupView);
        // The panel receives the activity together with the hotspot credentials, and it starts
        // hidden.
        groupView.setData(this, ssid, pwd);
        groupView.hide();

        clickListener = new ViewEventListener();
        mobileTipText.setOnClickListener(clickListener);
        doorCloseLayout.setOnClickListener(clickListener);
        friendsGroupLayout.setOnClickListener(clickListener);
        sendFileButton.setOnClickListener(clickListener);
        sendMsgLayout.setOnClickListener(clickListener);
        // Bottom-bar layout changes are how keyboard open and close are detected, through
        // onLayoutChange.
        sendLayout.addOnLayoutChangeListener(clickListener);
        // Touches on the blank area close the keyboard through onTouch.
        blankLayout.setOnTouchListener(clickListener);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        // taskList is created last, but still before restoreState can create any task through
        // sendShareData.
        taskList = new ArrayList<ModelTask>();
    }


    /**
     * Rebuilds screen state from AppState after the views exist. The count shown is the member
     * list size plus one for this device.
     */
    private void restoreState() {
        // 刷新人数(包含自己)
        friendsNumberText.setText("" + (AppState.clientInfoList.size() + 1));
        // 群主
        if (AppState.clientInfo.isHost == 1) {
            // The host prints a join line only for the first listed member here. Later joins get
            // their lines from onClientJoin.
            if (AppState.clientInfoList.size() > 0) {
                addChatItem(1, AppState.clientInfoList.get(0).nick + "上线了");
            }

            // isServer is set here and nowhere else, so every later host or client branch depends
            // on this method having run.
            isServer = true;

            // Drains connections queued before the screen opened. onClientJoin keeps calling
            // takePending recursively until it gets null or a confirmation dialog is pending.
            onClientJoin(ServerManager.getInstance().takePending());

        } else {
            int size = AppState.clientInfoList.size();
            for (int i = 0; i < size; i++) {
                addChatItem(1, AppState.clientInfoList.get(i).nick + "上线了");
            }
        }

        // 群主 监听wifi热点的状态
        if (isServer) {
            // Only the host listens to hotspot state. TransferCallback turns a failed start or
            // state 4 into message 6, which ends the group.
            transferCallback = new TransferCallback();
            WifiApManager.getInstance().addListener(transferCallback);
        }

        // 查看客户端的app版本
        int size = AppState.clientInfoList.size();
        // Members that are already present are checked with a 2000 ms delay, while new joiners use
        // 1000 ms.
        for (int i = 0; i < size; i++) {
            checkAppUpdate(AppState.clientInfoList.get(i), 2000);
        }

        // 启动时候需要发送分享文件
        sendShareData(AppState.shareDataSet);
    }

    /**
     * Fires once, 20 seconds after the join dialog opens, on the Timer's own thread. It only posts
     * message 5, so the rejection with code 2 runs on the handler thread.
     */
    private void startConfirmTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(5);
            }
        }, 20 * 1000);
    }

    /**
     * Nulling the field is what lets onClientJoin show the next confirmation. It is called on
     * accept, reject, timeout and exit.
     */
    private void cancelConfirmTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Both TaskManager flags are read before clearTasks, which would otherwise wipe what they
     * report. They decide whether the summary screen opens and what it is told.
     */
    private void exitDoor() {
        boolean hasTasks = TaskManager.getInstance().hasTasks();
        boolean allTransOk = TaskManager.getInstance().allTasksTransOk();

        // Event 106 is posted before this activity leaves the bus.
        EventBus.getInstance().post(106, 0, 0, null);
        EventBus.getInstance().unregister(this);

        cancelConfirmTimer();
        // Drops a queued timeout message so that message 5 cannot act on the confirm dialog after
        // teardown.
        handler.removeMessages(5);

        // 软键盘显示时先收起
        if (inputShowing) {
            ShareUtil.hideKeyboard(this, msgEditText);
        }

        ConnectManager.getInstance().unregister(this);

        // The host stops receiving connectivity broadcasts, closes its server and stops the
        // hotspot. A client closes its connection and forgets the group network by ssid.
        if (isServer) {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }

            ServerManager.getInstance().closeServer();
            WifiApManager.getInstance().stopHotspot(transferCallback);

        } else {
            ClientMessageHandler.getInstance().closeConnection();
            WifiApManager.getInstance().removeSavedNetwork(ssid);
        }

        // The static member list is shared with other screens, so it is emptied here and the next
        // group starts with zero members.
        if (AppState.clientInfoList != null) {
            AppState.clientInfoList.clear();
        }

        // The task registry, file socket server, thumbnail server and receive queue are all
        // cleared or stopped before the activity finishes.
        TaskManager.getInstance().clearTasks();
        FileSocketServer.getInstance().stop();
        ThumbnailServer.getInstance().stop();
        ReceiveFileClient.getInstance().clearTasks();

        // The summary activity starts only when tasks existed. It receives allFinish and isServer,
        // and this activity finishes either way.
        if (hasTasks) {
            Bundle extras = new Bundle();
            extras.putBoolean("allFinish", allTransOk);
            extras.putBoolean("isServer", isServer);
            ActivityUtil.startActivity(this, TransferTJActivity.class, extras);
        }

        ActivityUtil.finishActivity(this);
    }

    /**
     * A single-button warning, type 2, shown when a send is tried with no members. Both callbacks
     * only dismiss it.
     */
    private void showNoFriendsDialog() {
        DialogController controller = new DialogController(this);
        controller.show(2, new DialogCallback() {

            @Override
            public void onConfirm() {
                controller.cancelDialog();
            }

            @Override
            public void onCancel() {
                controller.cancelDialog();
            }
        });

        controller.setTitleRes(R.string.dialog_title_warm);
        controller.setContentTextRes(R.string.dialog_content_transfer_no_friends);
        controller.setContentGravity(Gravity.CENTER);
        controller.setButtonTextRes(R.string.dialog_btn_i_konw);
        controller.setButtonBackground(R.drawable.view_dialog_btn_one_selector);

        controller.showDialog();
    }

    /**
     * Copies a received task for forwarding and keeps only items whose status is 2. Folder items
     * get folderPath set to their local save directory, and single-file items get their first file
     * url set to the local save path. Categories left with no items are dropped. With three items
     * of status 2, 1 and 2, the copy holds two clones. A null or empty input gives an empty list
     * rather than null.
     */
    private ModelTaskData filterCompletedData(ModelTaskData data) {
        // 过滤掉未完成 未发送的数据
        ModelTaskData theData = new ModelTaskData();
        theData.data = new ArrayList<ModelCategoryList>();

        if (data.data != null) {
            if (data.data.size() > 0) {
                List<ModelCategoryList> dataList = data.data;

                int outSize = dataList.size();

                for (int i = 0; i < outSize; i++) {
                    ModelCategoryList category1 = dataList.get(i);

                    ModelCategoryList category2 = new ModelCategoryList();
                    category2.type = category1.type;
                    category2.dataList = new ArrayList<ModelCategoryItem>();

                    if (category1.dataList != null) {
                        if (category1.dataList.size() > 0) {

                            List<ModelCategoryItem> items = category1.dataList;

                            int innerSize = items.size();

                            for (int j = 0; j < innerSize; j++) {
                                ModelCategoryItem item = items.get(j);

                                if (item.getStatus() == 2) {

                                    ModelCategoryItem item2;

                                    // A non-empty folderPath marks a folder item. Every other item
                                    // is treated as a single file, and only fileList index 0 is
                                    // rewritten.
                                    if (!TextUtils.isEmpty(item.folderPath)) {
                                        // 是文件复杂批量传输
                                        // 设置文件的保存路径
                                        item2 = item.clone();
                                        item2.folderPath = item.getSaveDirPath();

                                    } else {
                                        item2 = item.clone();
                                        item2.fileList.get(0).url = item.fileList.get(0).getSavePath();
                                    }

                                    category2.dataList.add(item2);
                                }
                            }
                        }
                    }

                    // Only categories that kept at least one item are added.
                    if (category2.dataList.size() > 0) {
                        theData.data.add(category2);
                    }
                }
            }
        }

        return theData;
    }


    /**
     * Shows the storage-full dialog built from extra. It is called from onEvent for event 103 with
     * arg1, and it is separate from TransferCallback.onStateChanged.
     */
    public void onStateChanged(int extra) {

        final DialogController dialog = new DialogController(this);
        dialog.show(2, new DialogCallback() {

            @Override
            public void onConfirm() {
                super.onConfirm();

                dialog.cancelDialog();
            }
        });

        dialog.showMemoryNotEnough(extra);
        dialog.showDialog();

    }

    /**
     * Type 10 data is sent unchanged, and any other type goes through filterCompletedData first.
     * The filtering runs off the main thread, and the result returns as message 3, which calls
     * sendDataToRecipients.
     */
    private void sendToClientsInThread(final int type, final List<String> recipientIds,
                                       final ModelTaskData data) {
        new Thread() {

            @Override
            public void run() {
                super.run();

                TaskSelection mSelection = new TaskSelection();

                mSelection.paths = recipientIds;

                // 过滤掉 未完成的任务
                if (type == 10) {
                    mSelection.taskData = data;
                } else {
                    mSelection.taskData = filterCompletedData(data);
                }
                Message what = new Message();
                what.what = 3;
                what.obj = mSelection;

                handler.sendMessage(what);
            }
        }.start();
    }

    // 有客户端加入
    private void onClientJoin(final ClientConnection connection) {

        // Host-side admission of one pending connection. Every path except the early returns ends
        // by calling itself with the next takePending result, so a null connection ends the chain.
        if (connection == null) {
            return;
        }

        // 人数超过3
        int size = AppState.clientInfoList.size();

        // With four members already listed, the newcomer is refused with failure code 3 and
        // recorded with loginResult 2.
        if (size == 4) {
            ClientItem clientItem = new ClientItem();
            clientItem.loginResult = 2;
            clientItem.platform = connection.clientInfo.platform;
            AppState.selectedRecord.clientList.add(clientItem);

            ServerManager.getInstance().removePending(connection);
            ServerManager.getInstance().sendJoinFailure(3, connection);

            onClientJoin(ServerManager.getInstance().takePending());
        } else {
            // 加入需要确认
            boolean needConfirm = SettingsStore.getInstance().getBoolean("set_connect_confirm", false);
            // The confirm setting defaults to false, so joins are accepted automatically unless it
            // is enabled.
            if (needConfirm) {
                // 已有待确认的加入请求 其余请求稍后处理
                if (timer != null) {
                    return;
                }
                confirmDialog = new DialogController(this);
                confirmDialog.show(4, new DialogCallback() {


                    // The left button declines the join. It sends failure code 1 and records
                    // loginResult 2, the same result as a full group.
                    @Override
                    public void onLeft() {
                        confirmDialog.cancelDialog();

                        cancelConfirmTimer();

                        ClientItem clientItem = new ClientItem();
                        clientItem.loginResult = 2;
                        clientItem.platform = connection.clientInfo.platform;
                        AppState.selectedRecord.clientList.add(clientItem);

                        ServerManager.getInstance().removePending(connection);
                        ServerManager.getInstance().sendJoinFailure(1, connection);

                        onClientJoin(ServerManager.getInstance().takePending());
                    }


                    @Override
                    public void onRight() {
                        confirmDialog.cancelDialog();

                        cancelConfirmTimer();

                        addChatItem(1, connection.clientInfo.nick + "上线了");
                        AppState.clientInfoList.add(connection.clientInfo);
                        checkAppUpdate(connection.clientInfo, 1000);

                        refreshMemberCount();

                        ClientItem clientItem = new ClientItem();
                        clientItem.loginResult = 1;
                        clientItem.platform = connection.clientInfo.platform;
                        AppState.selectedRecord.clientList.add(clientItem);

                        ServerManager.getInstance().removePending(connection);
                        ServerManager.getInstance().addClient(connection);

                        onClientJoin(ServerManager.getInstance().takePending());
                    }
                });

                confirmDialog.showJoinGroup(connection.clientInfo.nick);
                // The dialog cannot be dismissed by back or by an outside touch, so only its
                // buttons or the timeout resolve it.
                confirmDialog.setCancelable(false);
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.showDialog();

                // Stored for message 5. A timeout sends failure code 2 and records loginResult 3.
                connectingClient = connection;
                startConfirmTimer();

            } else {
                // Auto-accept performs the same steps as the right button, without a dialog or a
                // timer.
                ClientItem clientItem = new ClientItem();
                clientItem.loginResult = 1;
                clientItem.platform = connection.clientInfo.platform;
                AppState.selectedRecord.clientList.add(clientItem);

                addChatItem(1, connection.clientInfo.nick + "上线了");
                AppState.clientInfoList.add(connection.clientInfo);
                checkAppUpdate(connection.clientInfo, 1000);

                refreshMemberCount();

                ServerManager.getInstance().removePending(connection);
                ServerManager.getInstance().addClient(connection);

                onClientJoin(ServerManager.getInstance().takePending());
            }

        }
    }



    /**
     * 发送自己的分享数据给客户端
     */
    private void sendShareData(final UiItemGroups shareCollection) {

        // Does nothing for a null or empty selection or when there are no members. With one member
        // the selection is sent to that member directly. With several, dialog type 10 lists every
        // member preselected, and only the ids returned by getSelectedItems are sent.
        if (shareCollection != null) {

            if (shareCollection.isEmpty()) {
                return;
            }

            int size = AppState.clientInfoList.size();
            if (size > 0) {

                if (size > 1) {
                    // 传输列表
                    List<ShareTarget> friendsList = new ArrayList<ShareTarget>();
                    for (ModelClientInfo clientInfo : AppState.clientInfoList) {
                        ShareTarget mTarget = new ShareTarget();
                        mTarget.label = clientInfo.clientId;
                        mTarget.extra = clientInfo.headName;
                        mTarget.address = clientInfo.nick;

                        mTarget.selected = true;

                        friendsList.add(mTarget);
                    }
                    final DialogController dialog = new DialogController(this);
                    dialog.show(10, new DialogCallback() {
                        @Override
                        public void onCancel() {
                            dialog.cancelDialog();
                        }

                        @Override
                        public void onConfirm() {
                            dialog.cancelDialog();

                            List<String> recipientIds = dialog.getSelectedItems();
                            sendToClientsData(recipientIds, shareCollection);
                        }

                    });

                    dialog.showSendFileList(friendsList);
                    dialog.showDialog();
                } else {
                    List<String> recipientIds = new ArrayList<String>();
                    recipientIds.add(AppState.clientInfoList.get(0).clientId);
                    sendToClientsData(recipientIds, shareCollection);
                }

            }

        }
    }

    /**
     * Queues a download of a newer app build from a peer. It needs the auto-update setting
     * (default true), a peer platform of 1, and a peer versionCode above this device's; for
     * example own 20 and peer 21 qualifies. The peer's ip and appPath locate the file, and the
     * local file name embeds the peer's versionCode. The enqueue runs after delayTime ms on the
     * handler.
     */
    private void checkAppUpdate(final ModelClientInfo clientInfo, long delayTime) {
        // 不自动更新
        if (!SettingsStore.getInstance().getBoolean("set_auto_update", true)) {
            return;
        }

        if (clientInfo.platform != 1) {
            return;
        }

        if (clientInfo.versionCode > AppState.clientInfo.versionCode) {
            final ModelReqDownAppInfor appInfo = new ModelReqDownAppInfor();
            appInfo.ip = clientInfo.ip;
            appInfo.url = clientInfo.appPath;
            appInfo.versionCode = clientInfo.versionCode;
            appInfo.savePath = ShareUtil.getSaveDir(2) + "/skydrop_" + clientInfo.versionCode + ".apk";

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppDownloader.getInstance().enqueue(appInfo);
                }
            }, delayTime);
        }
    }


    /**
     * Member lookup, task creation and the database save run on a worker. The result returns to
     * the UI as message 4.
     */
    private void startReceiveThread(ModelServerSendFile sendFile) {
        new SendFileThread(sendFile).start();
    }

    /**
     * Folds one finished sub-task into a record entry. Types 6 and 7 are counted under type 1. The
     * category of that type is found or created. Result 2 adds the size in MB to fileItem.size,
     * result 3 counts a cancel and result 4 counts a failure. For example, size "1.50" plus 524288
     * bytes (0.5 MB) becomes "2.00".
     */
    private void updateFileItemStats(FileItem fileItem, int resultCode, int type, long size) {

        if (type == 6 || type == 7) {
            type = 1;
        }

        if (fileItem.dataList == null) {
            fileItem.dataList = new ArrayList<tagRecordList.CategoryItem>();
        }

        boolean catcgoryMatched = false;

        int len = fileItem.dataList.size();

        CategoryItem categoryItem = null;
        for (int i = 0; i < len; i++) {
            categoryItem = fileItem.dataList.get(i);
            if (type == categoryItem.type) {
                catcgoryMatched = true;
                break;
            }
        }

        if (!catcgoryMatched) {
            categoryItem = new tagRecordList.CategoryItem();
            categoryItem.type = type;
        }

        if (resultCode == 2) {
            if (TextUtils.isEmpty(fileItem.size)) {
                fileItem.size = "0";
            }

            // 单位转换 byte---> M
            float sizeMB = size / 1024f / 1024f;

            float totalMB = Float.valueOf(fileItem.size) + sizeMB;

            // Locale.US keeps a dot as the decimal separator, so Float.valueOf can parse the
            // stored string on the next call.
            fileItem.size = String.format(Locale.US, "%.2f", totalMB);

            categoryItem.succesCount += 1;
        } else if (resultCode == 3) {
            categoryItem.cancelCount += 1;
        } else if (resultCode == 4) {
            categoryItem.failCount += 1;
        }

        // A new category is appended only after its first count is applied.
        if (!catcgoryMatched) {
            fileItem.dataList.add(categoryItem);
        }
    }


    /**
     * Cancels every TaskManager task aimed at the departed client, in both directions.
     */
    private void deleteTaskRecord(final String clientId) {
        TaskManager.getInstance().cancelTasksForTarget(clientId);
    }

    /**
     * Replays a cancel parked in pendingCancelList for this taskId and requester, matched on the
     * concatenation of the two strings, and only the first match is used. A non-empty type cancels
     * that file type as a parsed int, an empty subTaskId stops the whole task, and otherwise only
     * that sub-task is cancelled.
     */
    private void cancelPendingRequest(String taskId, String recipientId) {
        int size = pendingCancelList.size();
        tagCancelFileModel model = null;

        boolean matched = false;

        for (int i = 0; i < size; i++) {
            model = pendingCancelList.get(i);
            if ((model.taskId + model.requestClientId).equals(taskId + recipientId)) {
                matched = true;
                break;
            }
        }

        if (matched) {
            String type = model.type;
            if (!TextUtils.isEmpty(type)) {
                TaskManager.getInstance().cancelTaskType(model.taskId, model.requestClientId,
                        Integer.valueOf(type));
            } else {
                if (TextUtils.isEmpty(model.subTaskId)) {
                    TaskManager.getInstance().stopTask(model.taskId, model.requestClientId);
                } else {
                    TaskManager.getInstance().cancelSubTask(model.taskId, model.requestClientId,
                            model.subTaskId);
                }
            }
        }
    }

    /**
     * The selection is copied on the main thread before the worker starts, because toTaskData
     * clears whatever collection it converts. Event 104 is posted first, and the converted data
     * returns as message 3.
     */
    private void sendToClientsData(final List<String> recipientIds, UiItemGroups shareCollection) {
        final UiItemGroups copy = shareCollection.copy();
        EventBus.getInstance().post(104, 0, 0, null);

        new Thread() {

            @Override
            public void run() {
                super.run();

                TaskSelection mSelection = new TaskSelection();
                mSelection.paths = recipientIds;
                mSelection.taskData = toTaskData(copy);

                Message what = new Message();
                what.what = 3;
                what.obj = mSelection;

                handler.sendMessage(what);
            }
        }.start();
    }

    /**
     * Depth-first walk that appends every file and recurses into subfolders. An empty folder
     * appends itself, so empty subfolders survive as entries. For a root holding a.txt and an
     * empty sub folder, the list becomes a.txt and sub. A null listing adds nothing.
     */
    private void collectFiles(List<File> fileList, File folderFile) {
        File[] subFiles = folderFile.listFiles();

        if (subFiles != null) {
            if (subFiles.length > 0) {
                File subFile;
                for (int i = 0; i < subFiles.length; i++) {
                    subFile = subFiles[i];

                    if (subFile.isDirectory()) {
                        // 文件夹
                        collectFiles(fileList, subFile);
                    } else {
                        // 文件
                        fileList.add(subFile);
                    }
                }
            } else {
                fileList.add(folderFile);
            }
        }
    }

    /**
     * Converts the UI selection into transfer categories in a fixed order: groups as type 3,
     * categories as type 2, sets as type 4, bundles as type 5, and uploadItems and boxItems
     * together as type 1. A category is added only when its source list is non-empty.
     */
    private ModelTaskData toTaskData(UiItemGroups shareCollection) {

        ModelTaskData data = new ModelTaskData();

        data.data = new ArrayList<ModelCategoryList>();

        ModelCategoryList category;
        ModelCategoryItem item;
        ModeFileInfor infor;

        // 生成唯一标示
        int singleKey = 0;
        // singleKey gives sub-task ids that are unique across all categories, starting at "1". Two
        // groups and one set produce "1" and "2" under type 3 and "3" under type 4.
        int size;

        if (shareCollection.groups != null) {
            size = shareCollection.groups.size();

            if (size > 0) {
                category = new ModelCategoryList();
                category.type = 3;
                category.dataList = new ArrayList<ModelCategoryItem>();

                data.data.add(category);

                ShareMedia shareFile = null;

                for (int i = 0; i < size; i++) {
                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.folderPath = null;
                    item.fileList = new ArrayList<ModeFileInfor>();

                    shareFile = shareCollection.groups.get(i);

                    infor = new ModeFileInfor();
                    infor.extra = shareFile.artist;
                    infor.name = shareFile.name;
                    infor.size = shareFile.size;
                    infor.isDir = 0;
                    infor.url = shareFile.path;
                    item.fileList.add(infor);

                    category.dataList.add(item);
                }
            }
        }

        if (shareCollection.categories != null) {
            size = shareCollection.categories.size();

            if (size > 0) {
                category = new ModelCategoryList();
                category.type = 2;
                category.dataList = new ArrayList<ModelCategoryItem>();

                data.data.add(category);

                ShareItem shareFile = null;

                for (int i = 0; i < size; i++) {
                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.folderPath = null;
                    item.fileList = new ArrayList<ModeFileInfor>();

                    shareFile = shareCollection.categories.get(i);

                    infor = new ModeFileInfor();
                    infor.extra = shareFile.summary;
                    infor.name = shareFile.name;
                    infor.size = shareFile.size;
                    infor.isDir = 0;
                    infor.url = shareFile.path;
                    item.fileList.add(infor);

                    category.dataList.add(item);
                }
            }
        }

        if (shareCollection.sets != null) {
            size = shareCollection.sets.size();

            if (size > 0) {
                category = new ModelCategoryList();
                category.type = 4;
                category.dataList = new ArrayList<ModelCategoryItem>();

                data.data.add(category);

                ShareFile shareFile = null;

                for (int i = 0; i < size; i++) {
                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.folderPath = null;
                    item.fileList = new ArrayList<ModeFileInfor>();

                    shareFile = shareCollection.sets.get(i);

                    infor = new ModeFileInfor();
                    infor.extra = shareFile.filePath;
                    infor.name = shareFile.name;
                    infor.size = shareFile.size;
                    infor.isDir = 0;
                    infor.url = shareFile.path;
                    item.fileList.add(infor);

                    category.dataList.add(item);
                }
            }
        }

        if (shareCollection.bundles != null) {
            size = shareCollection.bundles.size();

            if (size > 0) {
                category = new ModelCategoryList();
                category.type = 5;
                category.dataList = new ArrayList<ModelCategoryItem>();

                data.data.add(category);

                ShareCollection shareFile = null;

                for (int i = 0; i < size; i++) {
                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.folderPath = null;
                    item.fileList = new ArrayList<ModeFileInfor>();

                    shareFile = shareCollection.bundles.get(i);

                    infor = new ModeFileInfor();
                    infor.extra = null;
                    infor.name = shareFile.name;
                    infor.size = shareFile.size;
                    infor.isDir = 0;
                    infor.url = shareFile.path;
                    item.fileList.add(infor);

                    category.dataList.add(item);
                }
            }
        }

        ShareOption shareOption;
        // category is reset to null so the boxItems block can tell whether uploadItems already
        // created the type 1 category and reuse it.
        category = null;
        if (shareCollection.uploadItems != null) {
            size = shareCollection.uploadItems.size();

            if (size > 0) {
                category = new ModelCategoryList();
                category.type = 1;
                category.dataList = new ArrayList<ModelCategoryItem>();

                for (int i = 0; i < size; i++) {

                    shareOption = shareCollection.uploadItems.get(i);

                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.folderPath = null;
                    item.fileList = new ArrayList<ModeFileInfor>();

                    infor = new ModeFileInfor();
                    infor.extra = null;
                    infor.name = shareOption.name;
                    infor.size = shareOption.size;
                    infor.isDir = 0;
                    infor.url = shareOption.path;
                    item.fileList.add(infor);

                    category.dataList.add(item);
                }

                // The uploadItems category is added after it is filled, while the boxItems block
                // adds a new category before filling it.
                data.data.add(category);
            }
        }

        if (shareCollection.boxItems != null) {
            List<File> fileList = new ArrayList<File>();

            size = shareCollection.boxItems.size();

            if (size > 0) {
                if (category == null) {
                    category = new ModelCategoryList();
                    category.type = 1;
                    category.dataList = new ArrayList<ModelCategoryItem>();

                    data.data.add(category);
                }

                ModeFileInfor subInfor;
                for (int i = 0; i < size; i++) {

                    shareOption = shareCollection.boxItems.get(i);

                    // An inactive boxItem becomes a single-file item. An active one is a folder
                    // whose whole tree is flattened into fileList, with folderPath set to the root
                    // path.
                    item = new ModelCategoryItem();
                    item.subTaskId = "" + (++singleKey);
                    item.fileList = new ArrayList<ModeFileInfor>();

                    // 单文件
                    if (!shareOption.active) {
                        // 是单文件
                        item.folderPath = null;

                        infor = new ModeFileInfor();
                        infor.extra = null;
                        infor.name = shareOption.name;
                        infor.size = shareOption.size;
                        infor.isDir = 0;
                        infor.url = shareOption.path;
                        item.fileList.add(infor);
                    } else {
                        // 是文件夹复杂情况
                        item.folderPath = shareOption.path;

                        // 递归获取根目录下的所有文件和文件夹
                        fileList.clear();
                        // fileList is reused across boxItems, so it is cleared before each folder
                        // is walked.
                        File folderFile = new File(shareOption.path);
                        collectFiles(fileList, folderFile);

                        // 过滤空文件夹
                        File[] subFiles = folderFile.listFiles();
                        // When the root folder is empty, collectFiles returns only the root
                        // itself. Removing it leaves the item with an empty fileList.
                        int subFilesCount = subFiles.length;
                        if (subFilesCount < 1) {
                            // 空文件夹

                            // 列表中的第一个元素就是原始的文件夹 不需要添加
                            fileList.remove(0);
                        }

                        String parentPath;
                        int filesSize = fileList.size();

                        File file = null;

                        for (int k = 0; k < filesSize; k++) {
                            file = fileList.get(k);

                            // Folder entries carry no url, a size of 0 for directories, and extra
                            // set to the parent path relative to the root. For root /s/F, the file
                            // /s/F/x/y.txt gets extra "/x", while a file directly in /s/F gets
                            // null.
                            subInfor = new ModeFileInfor();
                            subInfor.extra = "";
                            subInfor.name = file.getName();
                            subInfor.url = null;

                            if (file.isDirectory()) {
                                subInfor.isDir = 1;
                                subInfor.size = 0;
                            } else {
                                subInfor.isDir = 0;
                                subInfor.size = ShareUtil.getFileSize(file);
                            }

                            parentPath = file.getParent();

                            if (shareOption.path.equals(parentPath)) {
                                subInfor.extra = null;
                            } else {
                                subInfor.extra = parentPath
                                        .substring(shareOption.path.length());
                            }

                            item.fileList.add(subInfor);
                        }
                    }

                    category.dataList.add(item);
                }
            }
        }

        // The collection passed in is emptied after conversion. sendToClientsData passes a copy
        // for this reason.
        if (shareCollection != null) {
            shareCollection.clearAll();
        }

        return data;
    }

    /**
     * Serializes with Gson and reparses with org.json. It returns null when parsing fails, and
     * sendDataToRecipients treats null as a reason to send nothing.
     */
    private JSONObject toJsonObject(ModelServerSendFile clientSendFile) {

        JSONObject mJson = null;
        try {
            mJson = new JSONObject(new Gson().toJson(clientSendFile));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mJson;
    }

    /**
     * Shows a created task in the list. For an outgoing task (type 10) with zero total size, the
     * status is set straight to 2 before the row is added. For an incoming task, the task is
     * handed to ReceiveFileClient and started, and only then is a parked cancel applied, so that
     * the receiver already holds the task.
     */
    public void finishTask(int taskType, ModelTask task, String clientIp) {
        task.serverIp = clientIp;

        if (taskType == 10) {
            if (task.getAllFileSize() == 0) {
                // 发送过后的任务
                task.setStatus(2);
            }
            addChatItem(2, task);
        } else {
            addChatItem(3, task);
            ReceiveFileClient.getInstance().addTask(task);
            ReceiveFileClient.getInstance().startTask(task.taskId, task.targetId);
            //取消
            cancelPendingRequest(task.taskId, task.targetId);
        }
    }

    private void sendTaskDataToClients(final int type, final ModelTaskData data) {

        // 传输列表
        // 1、获取所有鸟友
        // 2、确定发送给哪些鸟友
        // 3、确定发送的文件和文件夹
        // 4、发送
        int size = AppState.clientInfoList.size();

        // Recipient selection mirrors sendShareData, but routes through sendToClientsInThread so
        // that non-10 types are filtered to completed items.
        if (size > 0) {

            if (size > 1) {
                // 传输列表
                List<ShareTarget> friendsList = new ArrayList<ShareTarget>();
                for (ModelClientInfo clientInfo : AppState.clientInfoList) {
                    ShareTarget mTarget = new ShareTarget();
                    mTarget.label = clientInfo.clientId;
                    mTarget.extra = clientInfo.headName;
                    mTarget.address = clientInfo.nick;

                    mTarget.selected = true;

                    friendsList.add(mTarget);
                }
                final DialogController dialog = new DialogController(this);
                dialog.show(10, new DialogCallback() {
                    @Override
                    public void onCancel() {
                        dialog.cancelDialog();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.cancelDialog();

                        List<String> recipientIds = dialog.getSelectedItems();

                        sendToClientsInThread(type, recipientIds, data);
                    }

                });

                dialog.showSendFileList(friendsList);
                dialog.showDialog();
            } else {
                List<String> recipientIds = new ArrayList<String>();
                recipientIds.add(AppState.clientInfoList.get(0).clientId);
                sendToClientsInThread(type, recipientIds, data);
            }

        }
    }

    /**
     * Runs on the main thread from message 3. All recipients share one taskId made from the
     * current millis, and each task and record is told apart by the key taskId plus targetId.
     */
    private void sendDataToRecipients(List<String> recipientsIDs, ModelTaskData data) {

        String taskId = "" + System.currentTimeMillis();

        ModelServerSendFile mSendFile = null;


        {
            // The host announces with its own ip as senderIp. A client sends the subclass carrying
            // recIdList so the host knows the recipients. The message is serialized once for all
            // recipients.
            if (isServer) {
                mSendFile = new ModelServerSendFile();

                mSendFile.taskId = taskId;
                mSendFile.data = data;

                mSendFile.senderIp = ShareUtil.getLocalIp();
                mSendFile.senderId = AppState.clientInfo.clientId;
            } else {
                ModelClientSendFile mClientSendFile = new ModelClientSendFile();
                mSendFile = mClientSendFile;
                mClientSendFile.taskId = taskId;
                mClientSendFile.recIdList = recipientsIDs;
                mClientSendFile.data = data;

                mClientSendFile.senderId = AppState.clientInfo.clientId;
            }

            JSONObject sendJson = toJsonObject(mSendFile);

            if (sendJson == null) {
                return;
            }

            ModelTask task;

            // Only ids that match a current member get a type 10 task with its own cloned data, a
            // saved database record, a list row and a FileItem of type 1.
            for (String recipentId : recipientsIDs) {
                for (ModelClientInfo clientInfo : AppState.clientInfoList) {
                    if (recipentId.equals(clientInfo.clientId)) {
                        task = createTask(taskId, 10, recipentId,
                                data.clone(), AppState.clientInfo.headName, clientInfo.nick);

                        synchronized (taskList) {
                            taskList.add(task);
                            task.data.setSubTaskSize();
                            // Each recipient adds the full selection size, so two recipients of 10
                            // MB raise the total by 20 MB.
                            totalTaskSize += data.getAllFileSize();
                        }

                        Logger.logError("tag", "insert befor time1=" + System.currentTimeMillis());
                        TaskRecordDao.getInstance().saveTask(task);
                        Logger.logError("tag", "insert after time2=" + System.currentTimeMillis());

                        finishTask(10, task, "");

                        if (AppState.selectedRecord.fileList == null) {
                            AppState.selectedRecord.fileList = new ArrayList<tagRecordList.FileItem>();
                        }

                        FileItem fileItem = new tagRecordList.FileItem();
                        fileItem.key = task.taskId + task.targetId;
                        fileItem.time = System.currentTimeMillis() / 1000L;
                        fileItem.type = 1;
                        fileItem.dataList = new ArrayList<tagRecordList.CategoryItem>();
                        fileItem.subIds = new ArrayList<String>();

                        AppState.selectedRecord.fileList.add(fileItem);
                    }
                }
            }

            // The file socket server starts before the announcement goes out, so peers can fetch
            // files as soon as they learn of the task.
            FileSocketServer.getInstance().start();

            if (isServer) {
                ServerManager.getInstance().sendToClients(recipientsIDs, sendJson);
            } else {
                ClientMessageHandler.getInstance().sendInfoUpdate(sendJson);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Back never finishes the screen directly. It opens the same exit confirmation as the close
     * area, and returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returning to the screen sets returnToDoor and removes any transfer notification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        returnToDoor = true;
        inBackground = false;
        TransferNotifier.getInstance().cancelNotification();
    }

    /**
     * inBackground is set only when the whole app has left the foreground, so moving to another
     * screen of the app does not produce notifications.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 应用不在前台 显示通知
        if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
            inBackground = true;
        }
    }

    /**
     * The screen stays on while the group is open. setupViews must run before restoreState, which
     * uses the views, adapter, handler and taskList.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.aty_tansferdoor);


        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupViews();

        restoreState();
    }

    /**
     * Dispatches the handler codes. 1 marks the keyboard as shown, 2 restores the default input
     * bar, 3 sends a prepared selection, 4 shows a new receive task and records it, 5 rejects a
     * join that timed out, and 6 ends the group after a hotspot failure. It always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 2) {
            inputMode = 1;
            inputShowing = false;

            sendFileButton.setVisibility(View.VISIBLE);
            msgEditText.setVisibility(View.GONE);

            sendMsgIcon.setImageResource(R.drawable.send_msg_icon);
            sendMsgIcon.setBackgroundResource(R.drawable.bg_shape_sendmsg);
        } else if (msg.what == 1) {
            // 显示键盘
            inputShowing = true;
        } else if (msg.what == 3) {
            TaskSelection selection = (TaskSelection) msg.obj;

            sendDataToRecipients(selection.paths, selection.taskData);
        } else if (msg.what == 4) {
            // A received task gets a FileItem of type 2, while sent tasks get type 1 in
            // sendDataToRecipients.
            ModelTask task = (ModelTask) msg.obj;

            if (task != null) {
                finishTask(9, task, task.serverIp);

                if (AppState.selectedRecord.fileList == null) {
                    AppState.selectedRecord.fileList = new ArrayList<tagRecordList.FileItem>();
                }

                FileItem fileItem = new tagRecordList.FileItem();
                fileItem.key = task.taskId + task.targetId;
                fileItem.time = System.currentTimeMillis() / 1000L;
                fileItem.type = 2;
                fileItem.dataList = new ArrayList<tagRecordList.CategoryItem>();
                fileItem.subIds = new ArrayList<String>();

                AppState.selectedRecord.fileList.add(fileItem);
            }
        } else if (msg.what == 5) {
            // Runs on timeout: the connection is refused with failure code 2, recorded with
            // loginResult 3, and the next pending join is processed.
            confirmDialog.cancelDialog();
            cancelConfirmTimer();

            ClientItem clientItem = new ClientItem();
            clientItem.loginResult = 3;
            clientItem.platform = connectingClient.clientInfo.platform;
            AppState.selectedRecord.clientList.add(clientItem);

            ServerManager.getInstance().removePending(connectingClient);
            ServerManager.getInstance().sendJoinFailure(2, connectingClient);

            onClientJoin(ServerManager.getInstance().takePending());
        } else if (msg.what == 6) {
            ToastUtil.getInstance().show("你已解散传友圈", Toast.LENGTH_LONG);
            exitDoor();
        }


        return false;
    }

    public void expandAllGroups() {
        int groupCount = adapter.getGroupCount();

        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Recomputes the count with this device included. When the panel is open, show is called again
     * so it redraws with the new member list.
     */
    public void refreshMemberCount() {
        friendsNumberText.setText("" + (AppState.clientInfoList.size() + 1));
        if (groupView.isShowing()) {
            groupView.show();
        }
    }

    /**
     * Works only while in the background and while taskList has entries. Finished tasks (status
     * other than 0 and 1) count their full size, and running ones count getAllFileSize minus
     * getNeedStorageSize. The percentage is 100 times that sum over totalTaskSize, capped at 100;
     * 50 MB of 200 MB shows 25. When every task has finished, the list and the total are reset and
     * a completion notice is shown. returnToDoor picks the activity the notice opens.
     */
    public void updateTransferNotification() {

        if (!inBackground) {
            return;
        }

        synchronized (taskList) {
            if (taskList.size() > 0) {
                long needSize = 0;
                boolean allFinished = true;
                for (ModelTask task : taskList) {

                    if (task.getStatus() != 0 && task.getStatus() != 1) {
                        needSize += task.getAllFileSize();
                    } else {
                        allFinished = false;
                        needSize += task.data.getAllFileSize() - task.data.getNeedStorageSize();
                    }
                }

                if (allFinished) {
                    taskList.clear();
                    totalTaskSize = 0;
                    if (returnToDoor) {
                        TransferNotifier.getInstance().showNotification(
                                getApplicationContext(), TransferDoorActivity.class,
                                "传输已完成", "点击返回飞鸟快传查看");
                    } else {
                        TransferNotifier.getInstance().showNotification(
                                getApplicationContext(), ChoiceFileActivity.class,
                                "传输已完成", "点击返回飞鸟快传查看");
                    }

                } else {

                    long needSizeMB = (100 * needSize) / totalTaskSize;

                    if (needSizeMB > 100) {
                        needSizeMB = 100;
                    }

                    if (returnToDoor) {
                        TransferNotifier.getInstance().showNotification(
                                getApplicationContext(), TransferDoorActivity.class,
                                "正在传输文件", "最小化可能会导致传输中断（" + needSizeMB + "%）");
                    } else {
                        TransferNotifier.getInstance().showNotification(
                                getApplicationContext(), ChoiceFileActivity.class,
                                "正在传输文件", "最小化可能会导致传输中断（" + needSizeMB + "%）");
                    }

                }
            }
        }

    }

    /**
     * Builds the receive task for an incoming announcement off the main thread, then posts it as
     * message 4.
     */
    class SendFileThread extends Thread {

        private ModelServerSendFile sendFile;

        public SendFileThread(ModelServerSendFile sendFile) {
            this.sendFile = sendFile;
        }

        @Override
        public void run() {
            super.run();

            ModelClientInfo clientInfo = null;

            // The sender is looked up by senderId in the member list, and the new type 9 task
            // takes that sender's id, avatar, name, platform and ip.
            for (ModelClientInfo info : AppState.clientInfoList) {
                if (info.clientId.equals(sendFile.senderId)) {
                    clientInfo = info;
                    break;
                }
            }

            // 在传输界面中添加接收任务
            ModelTask task = createTask(sendFile.taskId, 9, clientInfo.clientId,
                    sendFile.data, clientInfo.headName, clientInfo.nick);


            // The total and the list are updated under the shared lock, because
            // updateTransferNotification reads both from the main thread.
            synchronized (taskList) {
                totalTaskSize += task.getAllFileSize();

                task.data.setSubTaskSize();
                taskList.add(task);
            }


            task.platform = clientInfo.platform;
            task.serverIp = clientInfo.ip;

            TaskRecordDao.getInstance().saveTask(task);

            Message what = new Message();
            what.what = 4;
            what.obj = task;

            handler.sendMessage(what);
        }

    }

    /**
     * Event 103 carries "taskId@%clientId". The peer gets a cancel with empty type and empty
     * subTaskId, which leads to stopTask on its side, the task is stopped here too, and the
     * storage dialog shows arg1. Event 105 re-sends the shared selection, event 108 with arg1 1 or
     * 0 moves between foreground and background, and event 109 refreshes the notification.
     */
    @Override
    public void onEvent(int event, int arg1, int arg2, Object data) {
        if (103 == event) {
            String tmpString = data.toString();

            String taskId = tmpString.split("@%")[0];
            String clientId = tmpString.split("@%")[1];

            sendCancelNotice(taskId, "", "", clientId);

            TaskManager.getInstance().stopTask(taskId, clientId);

            // 内部存储不足
            onStateChanged(arg1);
        } else if (105 == event) {

            sendShareData(AppState.shareDataSet);
        } else if (108 == event) {
            if (arg1 == 1) {
                // 回到前台 不用显示通知
                inBackground = false;
                TransferNotifier.getInstance().cancelNotification();
            } else if (arg1 == 0) {

                inBackground = true;
            }
        } else if (109 == event) {
            updateTransferNotification();
        }
    }

    /**
     * Type 2 results carry ClientConnection values and drive ServerManager, so they are the host's
     * messages. Type 1 results close ClientMessageHandler, so they belong to a client.
     */
    @Override
    public void onResult(int type, Result result) {
        if (type == 2) {
            if (result.type == 1000) {
                onClientJoin((ClientConnection) result.value);
            } else if (result.type == 1001) {
                // A departed peer gets a chat line, its first matching member entry is removed,
                // the count is refreshed, and its tasks are cancelled.
                ModelClientInfo clientInfo = ((ClientConnection) result.value).clientInfo;

                addChatItem(1, clientInfo.nick + " 下线了");
                int size = AppState.clientInfoList.size();
                for (int i = 0; i < size; i++) {
                    if (AppState.clientInfoList.get(i).clientId.equals(clientInfo.clientId)) {
                        AppState.clientInfoList.remove(i);

                        refreshMemberCount();
                        deleteTaskRecord(clientInfo.clientId);
                        break;
                    }
                }
            } else if (result.type == 1006) {
                // 振动
                if (result.count == 1) {
                    // A shake is accepted only from a known member, looked up by requesClientId.
                    // Unknown senders are ignored.
                    JSONObject json = (JSONObject) result.value;

                    String requestId = json.optString("requesClientId", "");

                    if (!TextUtils.isEmpty(requestId)) {
                        ModelClientInfo clientInfo = null;

                        for (ModelClientInfo info : AppState.clientInfoList) {

                            if (info.clientId.equals(requestId)) {
                                clientInfo = info;
                                break;
                            }
                        }

                        if (clientInfo == null) {
                            return;
                        }

                        String shakeMsg = String.format(
                                getResources().getString(R.string.transferdoor_shake_me),
                                clientInfo.nick);

                        ToastUtil.getInstance().showWithVibrate(shakeMsg, Toast.LENGTH_SHORT, true);
                    }
                }

            } else if (result.type == 1005) {

                if (result.count == 1) {
                    JSONObject json = (JSONObject) result.value;

                    String requestId = json.optString("requesClientId", "");
                    String msg = json.optString("msg", "");

                    if (!TextUtils.isEmpty(requestId)) {
                        ModelClientInfo clientInfo = null;

                        for (ModelClientInfo info : AppState.clientInfoList) {

                            if (info.clientId.equals(requestId)) {
                                clientInfo = info;
                                break;
                            }
                        }

                        if (clientInfo == null) {
                            return;
                        }

                        // Incoming chat rows use status 9, while the sender's own rows use 10. The
                        // message is stored as record type 2, meaning received.
                        ShareInfo shareInfo = new ShareInfo();
                        shareInfo.status = 9;
                        shareInfo.message = clientInfo.headName;
                        shareInfo.token = msg.trim();
                        shareInfo.url = "来自：" + clientInfo.nick;
                        shareInfo.account = clientInfo.ip;

                        addChatItem(4, shareInfo);

                        addMessageRecord(2, msg);
                    }

                }
            } else if (result.type == 1100) {
                // Only a count of 0 triggers the exit.
                if (result.count == 0) {
                    ToastUtil.getInstance().show("你已退出传友圈", Toast.LENGTH_SHORT);
                    exitDoor();
                }
            } else if (result.type == 1003) {
                if (result.count == 1) {
                    // The host receives the announcement already parsed. The client branch, result
                    // 1052, parses it from JSON.
                    ModelServerSendFile clientSendFile = (ModelServerSendFile) result.value;
                    startReceiveThread(clientSendFile);

                }
            } else if (result.type == 1004) {
                // 好友取消文件传输
                if (result.count == 1) {
                    // Cancels addressed to this device are applied here. A receive task (type 9)
                    // that ReceiveFileClient does not hold yet is parked and applied later by
                    // finishTask. Cancels for another member are relayed to that member unchanged.
                    tagCancelFileModel cancelModel = JsonUtils.fromJson((JSONObject) result.value,
                            tagCancelFileModel.class);

                    if (cancelModel != null) {
                        if (cancelModel.targetClientId.equals(AppState.clientInfo.clientId)) {
                            // 接收任务还未开始 先记下取消请求
                            if (TaskManager.getInstance().getType(cancelModel.taskId,
                                    cancelModel.requestClientId) == 9) {

                                if (!ReceiveFileClient.getInstance().hasTask(cancelModel.taskId,
                                        cancelModel.requestClientId)) {
                                    pendingCancelList.add(cancelModel);
                                    return;
                                }
                            }

                            // The same three-way cancel as cancelPendingRequest: by file type, the
                            // whole task, or a single sub-task.
                            String cancelType = cancelModel.type;

                            if (!TextUtils.isEmpty(cancelType)) {
                                TaskManager.getInstance().cancelTaskType(cancelModel.taskId,
                                        cancelModel.requestClientId, Integer.valueOf(cancelType));
                            } else {
                                if (TextUtils.isEmpty(cancelModel.subTaskId)) {
                                    TaskManager.getInstance().stopTask(cancelModel.taskId,
                                            cancelModel.requestClientId);
                                } else {
                                    TaskManager.getInstance().cancelSubTask(cancelModel.taskId,
                                            cancelModel.requestClientId, cancelModel.subTaskId);
                                }

                            }
                        } else {
                            ServerManager.getInstance().sendToClient(cancelModel.targetClientId,
                                    (JSONObject) result.value);
                        }
                    }

                }
            }

        } else if (type == 1) {

            if (result.type == 999) {
                // isDissolved guards exitDoor, because results 999 and 1051 can both end the
                // group.
                if (!isDissolved) {
                    isDissolved = true;
                    AppState.clientInfoList.clear();

                    refreshMemberCount();

                    ClientMessageHandler.getInstance().closeConnection();
                    ToastUtil.getInstance().show("你已退出传友圈", Toast.LENGTH_SHORT);
                    exitDoor();
                }
            } else if (result.type == 1050) {
                // 有好友上线

                ModelClientInfo clientInfo = JsonUtils.fromJson((JSONObject) result.value,
                        ModelClientInfo.class);

                // A newly joined member gets a chat line, a delayed update check and a count
                // refresh.
                addChatItem(1, clientInfo.nick + "上线了");

                checkAppUpdate(clientInfo, 1000);

                refreshMemberCount();
            } else if (result.type == 1051) {

                JSONObject json = (JSONObject) result.value;
                String clientId = json.optString("clientId", "");
                String nick = json.optString("nick", "");
                int lisHost = json.optInt("isHost", 0);

                if (!TextUtils.isEmpty(clientId)) {
                    // An isHost of 1 means the host has left, so the group is closed once. Any
                    // other member gets a count refresh, task cancellation and a chat line.
                    if (lisHost == 1) {
                        if (!isDissolved) {
                            isDissolved = true;
                            ClientMessageHandler.getInstance().closeConnection();
                            refreshMemberCount();
                            ToastUtil.getInstance().show(nick + "已解散了传友圈", Toast.LENGTH_SHORT);
                            exitDoor();
                        }
                    } else {
                        refreshMemberCount();
                        deleteTaskRecord(clientId);
                        addChatItem(1, nick + "下线了");
                    }
                }
            } else if (result.type == 1052) {

                if (result.count == 1) {
                    ModelServerSendFile clientSendFile = JsonUtils.fromJson((JSONObject) result.value,
                            ModelServerSendFile.class);
                    startReceiveThread(clientSendFile);
                }

            } else if (result.type == 1053) {
                // 群主取消文件传输
                if (result.count == 1) {
                    tagCancelFileModel cancelModel = JsonUtils.fromJson((JSONObject) result.value,
                            tagCancelFileModel.class);

                    // Handles cancels from the host like result 1004, including parking early
                    // ones, but never relays them.
                    if (cancelModel != null) {
                        if (cancelModel.targetClientId.equals(AppState.clientInfo.clientId)) {

                            if (TaskManager.getInstance().getType(cancelModel.taskId,
                                    cancelModel.requestClientId) == 9) {

                                if (!ReceiveFileClient.getInstance().hasTask(cancelModel.taskId,
                                        cancelModel.requestClientId)) {
                                    pendingCancelList.add(cancelModel);
                                    return;
                                }
                            }

                            String cancelType = cancelModel.type;

                            if (!TextUtils.isEmpty(cancelType)) {
                                TaskManager.getInstance().cancelTaskType(cancelModel.taskId,
                                        cancelModel.requestClientId, Integer.valueOf(cancelType));
                            } else {
                                if (TextUtils.isEmpty(cancelModel.subTaskId)) {
                                    TaskManager.getInstance().stopTask(cancelModel.taskId,
                                            cancelModel.requestClientId);
                                } else {
                                    TaskManager.getInstance().cancelSubTask(cancelModel.taskId,
                                            cancelModel.requestClientId, cancelModel.subTaskId);
                                }

                            }
                        }
                    }

                }
            } else if (result.type == 1055) {
                // 收到好友的振动
                if (result.count == 1) {
                    JSONObject json = (JSONObject) result.value;

                    String requestId = json.optString("requesClientId", "");

                    if (!TextUtils.isEmpty(requestId)) {
                        ModelClientInfo clientInfo = null;

                        for (ModelClientInfo info : AppState.clientInfoList) {

                            if (info.clientId.equals(requestId)) {
                                clientInfo = info;
                                break;
                            }

                        }

                        if (clientInfo == null) {
                            return;
                        }

                        String shakeMsg = String.format(
                                getResources().getString(R.string.transferdoor_shake_me),
                                clientInfo.nick);

                        ToastUtil.getInstance().showWithVibrate(shakeMsg, Toast.LENGTH_SHORT, true);
                    }
                }

            } else if (result.type == 1054) {
                if (result.count == 1) {
                    JSONObject json = (JSONObject) result.value;

                    String requestId = json.optString("requesClientId", "");
                    String msg = json.optString("msg", "");

                    if (!TextUtils.isEmpty(requestId)) {
                        ModelClientInfo clientInfo = null;

                        for (ModelClientInfo info : AppState.clientInfoList) {

                            if (info.clientId.equals(requestId)) {
                                clientInfo = info;
                                break;
                            }

                        }

                        if (clientInfo == null) {
                            return;
                        }

                        ShareInfo shareInfo = new ShareInfo();
                        shareInfo.status = 9;
                        shareInfo.message = clientInfo.headName;
                        shareInfo.token = msg.trim();
                        shareInfo.url = "来自：" + clientInfo.nick;
                        shareInfo.account = clientInfo.ip;

                        addChatItem(4, shareInfo);
                        addMessageRecord(2, msg);
                    }
                }
            } else if (result.type == 1056) {
                // Posts event 102 with this device's nick, then tears down the group.
                EventBus.getInstance().post(102, 0, 0, nick);
                exitDoor();
            }
        }
    }

    /**
     * code selects the row kind, judging by the callers: 1 is a status text, 2 an outgoing task, 3
     * an incoming task and 4 a chat message. The list scrolls to the newest group after each
     * addition.
     */
    public void addChatItem(int code, Object data) {
        // 显示在界面
        ShareResult result = new ShareResult();
        result.code = code;
        result.data = data;

        adapter.addGroup(result);

        expandAllGroups();
        listView.setSelectedGroup(adapter.getGroupCount() - 1);
    }

    /**
     * Synchronized, because it mutates the shared record list. The time is in seconds, type 1
     * means sent and 2 means received, and the whole record is persisted after each addition.
     */
    public synchronized void addMessageRecord(int type, String msg) {
        if (AppState.selectedRecord.msgList == null) {
            AppState.selectedRecord.msgList = new ArrayList<tagRecordList.MsgItem>();
        }

        MsgItem msgItem = new tagRecordList.MsgItem();
        msgItem.time = System.currentTimeMillis() / 1000L;
        msgItem.msg = msg;
        msgItem.type = type;

        AppState.selectedRecord.msgList.add(msgItem);

        saveRecord();
    }

    /**
     * Public entry point into recipient selection for task data of the given type.
     */
    public void sendTaskData(int taskType, ModelTaskData taskData) {
        sendTaskDataToClients(taskType, taskData);
    }

    /**
     * Shows a local toast without vibration and sends the request carrying both ids. The host
     * forwards it straight to the target, and a client sends it through
     * ClientMessageHandler.sendReply.
     */
    public void shakeClient(ModelClientInfo clientInfo) {
        String shakeMsg = String.format(getResources().getString(R.string.transferdoor_shake_other),
                clientInfo.nick);

        ToastUtil.getInstance().showWithVibrate(shakeMsg, Toast.LENGTH_SHORT, false);

        JSONObject json = new JSONObject();

        try {
            json.put("requesClientId", AppState.clientInfo.clientId);
            json.put("targetClientId", clientInfo.clientId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (isServer) {
            ServerManager.getInstance().forwardToClient(clientInfo.clientId, json);
        } else {
            ClientMessageHandler.getInstance().sendReply(json);
        }

        groupView.hideShakeTips();
    }

    /**
     * Only results 2, 3 and 4 are recorded. taskId is compared with FileItem.key, which holds
     * taskId plus targetId, so callers pass the combined key. subIds makes the counting
     * idempotent: a sub-task reported twice is counted once.
     */
    public synchronized void updateProgress(String taskId, String subTaskId, int resultCode,
                                            int type, long size) {
        if (resultCode == 2 || resultCode == 4 || resultCode == 3) {
            if (AppState.selectedRecord == null) {
                return;
            }

            int length = AppState.selectedRecord.fileList.size();
            FileItem fileItem = null;

            for (int i = 0; i < length; i++) {
                fileItem = AppState.selectedRecord.fileList.get(i);
                if (fileItem.key.equals(taskId)) {

                    if (!fileItem.subIds.contains(subTaskId)) {
                        fileItem.subIds.add(subTaskId);
                        updateFileItemStats(fileItem, resultCode, type, size);
                        saveRecord();
                    }

                    break;
                }
            }
        }
    }

    /**
     * The whole record is re-serialized and overwrites the "recordtmp" setting on every change.
     */
    private void saveRecord() {
        String json = new Gson().toJson(AppState.selectedRecord);
        SettingsStore.getInstance().putString("recordtmp", json);
    }

    /**
     * Every task starts at status 0 and is registered with TaskManager before it is returned. This
     * is how exitDoor's hasTasks sees the tasks of this session.
     */
    public ModelTask createTask(String taskId, int type, String targetId,
                                ModelTaskData data, String clientIcon, String clientName) {
        ModelTask task = new ModelTask();
        task.taskId = taskId;
        task.type = type;
        task.targetId = targetId;
        task.setStatus(0);
        task.data = data;
        task.headName = clientIcon;
        task.nick = clientName;

        TaskManager.getInstance().addTask(task);

        return task;
    }

    /**
     * The cancel names this device as requester. The host sends it straight to the target. A
     * client sends it to the host, whose result 1004 branch relays it when the target is another
     * member.
     */
    public void sendCancelNotice(String taskId, String type, String subTaskId,
                                 String targetClientId) {
        tagCancelFileModel cancelModel = new tagCancelFileModel();
        cancelModel.requestClientId = AppState.clientInfo.clientId;
        cancelModel.subTaskId = subTaskId;
        cancelModel.targetClientId = targetClientId;
        cancelModel.type = type;
        cancelModel.taskId = taskId;

        try {
            JSONObject json = new JSONObject(new Gson().toJson(cancelModel));

            if (isServer) {
                ServerManager.getInstance().sendToClient(targetClientId, json);
            } else {
                ClientMessageHandler.getInstance().sendStatus(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exit confirmation, whose text depends on isServer. Only the right button calls exitDoor.
     */
    @Override
    public void onConfirm() {

        final DialogController dialog = new DialogController(this);
        dialog.show(4, new DialogCallback() {

            @Override
            public void onLeft() {
                dialog.cancelDialog();
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                exitDoor();
            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });
        dialog.showExitGroup(isServer);
        dialog.showDialog();
    }

    /**
     * 确定剔除好友
     */
    public void confirmKickClient(final ModelClientInfo clientInfo) {
        // The right button removes the member, and the other callbacks only dismiss the dialog.
        final DialogController dialog = new DialogController(this);
        dialog.show(4, new DialogCallback() {
            @Override
            public void onLeft() {
                dialog.cancelDialog();
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                removeClient(clientInfo);
            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });
        dialog.showForceLeave(clientInfo.nick);
        dialog.showDialog();
    }

    /**
     * The server drops the connection first, then the chat line and the member list reflect the
     * removal.
     */
    private void removeClient(ModelClientInfo clientInfo) {
        ServerManager.getInstance().removeClient(clientInfo.clientId);
        addChatItem(1, clientInfo.nick + "已被踢出");
        int size = AppState.clientInfoList.size();
        for (int i = 0; i < size; i++) {
            if (AppState.clientInfoList.get(i).clientId.equals(clientInfo.clientId)) {
                AppState.clientInfoList.remove(i);
                refreshMemberCount();
                break;
            }
        }
        groupView.hideShakeTips();
    }

    /**
     * A single object serves the bottom-bar clicks, the keyboard detection by layout changes, and
     * the blank-area touches.
     */
    class ViewEventListener implements View.OnClickListener, View.OnLayoutChangeListener, View.OnTouchListener {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mobileTip:
                    // 跳到无线网络设置
                    ShareUtil.openWifiSettings(TransferDoorActivity.this);
                    break;
                case R.id.doorClose:
                    // 确认 退出群聊
                    onConfirm();
                    break;
                case R.id.friendsGroup:
                    if (groupView.isShowing()) {
                        groupView.hide();
                    } else {
                        groupView.show();
                    }
                    break;
                case R.id.sendFile:
                    // check 有没有建立链接
                    if (AppState.clientInfoList.size() < 1) {
                        // Sending needs at least one member. Otherwise the warning dialog is
                        // shown.
                        showNoFriendsDialog();
                    } else {
                        // Clearing returnToDoor makes notifications point at the file picker while
                        // it is open. REORDER_TO_FRONT reuses an existing picker instance.
                        returnToDoor = false;
                        // 发送文件
                        Intent intent = new Intent(TransferDoorActivity.this,
                                ChoiceFileActivity.class);
                        intent.putExtra("from", "transferDoor");
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        ActivityUtil.startIntent(TransferDoorActivity.this, intent);
                    }
                    break;
                case R.id.sendMsgRL: {
                    // 发送消息 先跳转到发送消息框
                    // 再发送离开 输入框
                    // 按钮换为发送
                    if (AppState.clientInfoList.size() < 1) {
                        showNoFriendsDialog();
                    } else {
                        // The first tap opens the message box and the keyboard. A later tap sends
                        // the trimmed draft if it is not empty.
                        if (inputMode == 1) {
                            inputMode = 2;

                            sendFileButton.setVisibility(View.INVISIBLE);
                            msgEditText.setVisibility(View.VISIBLE);

                            sendMsgIcon.setImageResource(R.drawable.send_msg_arrow);
                            sendMsgIcon
                                    .setBackgroundResource(R.drawable.selector_shape_send_corner_40);

                            msgEditText.setFocusable(true);
                            msgEditText.requestFocus();
                            ShareUtil.showKeyboard(msgEditText);
                        } else {
                            String msg = msgEditText.getEditableText().toString().trim();

                            if (!TextUtils.isEmpty(msg)) {
                                ShareInfo shareInfo = new ShareInfo();
                                shareInfo.message = AppState.clientInfo.headName;
                                shareInfo.status = 10;
                                shareInfo.token = msg;
                                shareInfo.url = "发至：全体";

                                // The message is shown, the box is cleared and a record of type 1
                                // is saved before the network send.
                                addChatItem(4, shareInfo);
                                msgEditText.setText("");
                                addMessageRecord(1, msg);

                                JSONObject sendJson = new JSONObject();
                                try {
                                    sendJson.put("requesClientId",
                                            AppState.clientInfo.clientId);

                                    sendJson.put("msg", msg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The host broadcasts with an empty exclusion id, and a client
                                // sends to the host through sendData.
                                if (isServer) {
                                    ServerManager.getInstance().broadcastExcept("", sendJson);
                                } else {
                                    ClientMessageHandler.getInstance().sendData(sendJson);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // Both bottoms must be positive, which skips the first layout pass. A bottom going
            // from 1800 to 1000 means the keyboard opened (message 1), and a larger bottom means
            // it closed (message 2).
            if (bottom > 0 && oldBottom > 0) {
                if (bottom < oldBottom) {
                    // 键盘弹出
                    handler.sendEmptyMessage(1);
                } else if (bottom > oldBottom) {
                    // 键盘收起
                    handler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 點擊空白后 不管是輸入框還是按鈕狀態 都變為默認狀態
            if (inputShowing) {
                // While the keyboard is shown, the touch is consumed after closing it. Otherwise
                // the touch passes through.
                ShareUtil.hideKeyboard(TransferDoorActivity.this, msgEditText);

                return true;
            }
            return false;
        }

    }

    /**
     * Host only. It shows the mobile-data tip when the mobile network is CONNECTED and hides it
     * when DISCONNECTED, and other states leave it unchanged. Tapping the tip opens the wifi
     * settings.
     */
    class ConnectivityReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // 网络切换
                NetworkInfo.State mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

                if (mobileState == NetworkInfo.State.CONNECTED) {
                    // 显示
                    mobileTipText.setVisibility(View.VISIBLE);
                } else if (mobileState == NetworkInfo.State.DISCONNECTED) {
                    // 隐藏
                    mobileTipText.setVisibility(View.GONE);
                }
            }
        }
    }


    class TransferCallback implements ShareListener {

        /**
         * Any nonzero start result ends the group through message 6.
         */
        @Override
        public void onStarted(int arg0, String arg1, String ssid) {
            if (arg0 != 0) {
                handler.sendEmptyMessage(6);
            }
        }

        /**
         * Status 4 also ends the group through message 6, and other statuses are ignored.
         */
        @Override
        public void onStateChanged(int status) {
            if (status == 4) {
                handler.sendEmptyMessage(6);
            }

        }

        @Override
        public void onStopped() {
        }
    }

}
