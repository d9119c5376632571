/*
 * Main screen body: inflates its layout, shows the user's head image and transfer totals, and
 * sends every tap to one ClickListener that opens the matching screen. setData must supply the
 * MainActivity before any tap or connectIos call, because each handler and openConnectIos use that
 * field. Most taps start their screen from the lambda handed to a PermissionManager. Send passes
 * true to checkPermission, and the others pass false. updateTransferInfo and updateHead read saved
 * settings and AppState again, so they can be called again to refresh the figures and the image.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.data.AppState;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.permission.PermissionManager;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.activity.connect.ConnectIosFriend;
import com.fc.share.ui.activity.navigation.InviteActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.Locale;

public class ViewMainContent extends RelativeLayout {

    /**
     * Host screen, null until setData runs; tap handlers and connectIos dereference it.
     */
    private MainActivity activity;
    private LinearLayout headLayout;
    private CircularImageView headImage;
    private Button recordButton;// 传输记录

    /**
     * Shown with the total and average texts when stats exist; notUseText takes its place
     * otherwise.
     */
    private LinearLayout useInfoLayout;
    private TextView totalText;
    private TextView averageText;
    private TextView notUseText;

    private Button sendButton;// 发送文件
    private Button receiveButton;// 接收文件

    private RelativeLayout connectIosLayout;// 连接iPhone

    private RelativeLayout atyLayout;
    private ImageView atyImage;// 分享APP

    /**
     * firstStub is inflated in initViews; secondStub is looked up but is not inflated here.
     */
    private ViewStub firstStub;
    private ViewStub secondStub;
    private LinearLayout appLayout;
    private LinearLayout picLayout;
    private LinearLayout videoLayout;
    private LinearLayout musicLayout;
    private LinearLayout fileLayout;

    public ViewMainContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.aty_main_content, this);
        // initViews must run before initData, which reads the views it finds; activity is still
        // null at this point, so neither step may use it.
        initViews();
        initData();
    }


    private void initViews() {
        headLayout=(LinearLayout)findViewById(R.id.headLL);
        headImage = (CircularImageView) findViewById(R.id.head);
        recordButton=(Button)findViewById(R.id.record);
        useInfoLayout=(LinearLayout)findViewById(R.id.useInfor);
        totalText=(TextView)findViewById(R.id.total);
        averageText=(TextView)findViewById(R.id.average);
        notUseText=(TextView)findViewById(R.id.notUse);
        sendButton=(Button)findViewById(R.id.send);
        receiveButton=(Button)findViewById(R.id.receive);

        connectIosLayout=(RelativeLayout)findViewById(R.id.connecteIos);

        atyLayout=(RelativeLayout)findViewById(R.id.atyRL);
        atyImage=(ImageView)findViewById(R.id.aty);

        firstStub = (ViewStub) findViewById(R.id.stub1);
        secondStub = (ViewStub) findViewById(R.id.stub2);
        //显示内部本地传输文件
        firstStub.inflate();

        // These lookups run after the stub is inflated so they can find views it adds; inflating
        // the same ViewStub a second time would throw, because it has already left the hierarchy.
        appLayout=(LinearLayout)findViewById(R.id.ll_app);
        picLayout=(LinearLayout)findViewById(R.id.ll_pic);
        videoLayout=(LinearLayout)findViewById(R.id.ll_video);
        musicLayout=(LinearLayout)findViewById(R.id.ll_music);
        fileLayout=(LinearLayout)findViewById(R.id.ll_file);
    }

    private void initData() {
        // The head comes from AppState.clientInfo, which is read without a null check, so it must
        // be set before this view is built.
        ShareUtil.loadHead(AppState.clientInfo.headName, headImage);
        updateTransferInfo();
        // The share-app row is always made visible here, whatever the layout declared.
        atyLayout.setVisibility(VISIBLE);

        // One shared listener switches on the view id, so each view wired below needs a matching
        // case in ClickListener.
        ClickListener listener = new ClickListener();
        headLayout.setOnClickListener(listener);
        recordButton.setOnClickListener(listener);
        sendButton.setOnClickListener(listener);
        receiveButton.setOnClickListener(listener);
        connectIosLayout.setOnClickListener(listener);
        atyImage.setOnClickListener(listener);
        appLayout.setOnClickListener(listener);
        picLayout.setOnClickListener(listener);
        videoLayout.setOnClickListener(listener);
        musicLayout.setOnClickListener(listener);
        fileLayout.setOnClickListener(listener);
    }

    public void updateHead() {
        ShareUtil.loadHead(AppState.clientInfo.headName, headImage);
    }

    /**
     * Reads the saved total size and total time (0 when absent) and shows the stats only if both
     * are positive; otherwise the stats row is hidden and the not-used text is shown. A size under
     * 1024 prints as MB with one decimal; otherwise it is divided by 1024 and printed with two
     * decimals. For example, size 2048 and time 100 give "2.00GB" and "20.5MB/S" (2048/100 =
     * 20.48). Default-locale formatting may use a comma as the decimal mark.
     */
    public void updateTransferInfo() {
        SettingsStore settingsStore = SettingsStore.getInstance();
        Float defaultValue = 0.0F;
        float transferAllSize = settingsStore.getFloat("transferAllSize", defaultValue);
        float transferAllTime = SettingsStore.getInstance().getFloat("transferAllTime", defaultValue);
        // Both values must be positive; a zero time would otherwise make the speed below divide by
        // zero.
        if (transferAllSize > 0 && transferAllTime > 0) {
            String totalString = "";
            if (transferAllSize < 1024) {
                totalString = String.format(Locale.getDefault(), "%.1f",transferAllSize);
                totalString += "MB";
            } else {
                totalString = String.format(Locale.getDefault(), "%.2f",transferAllSize/1024);
                totalString += "GB";
            }
            totalText.setText(totalString);
            String speedString = String.format(Locale.getDefault(), "%.1f",transferAllSize/transferAllTime);
            speedString += "MB/S";
            averageText.setText(speedString);
            useInfoLayout.setVisibility(VISIBLE);
            notUseText.setVisibility(GONE);
        } else {
            useInfoLayout.setVisibility(GONE);
            notUseText.setVisibility(VISIBLE);
        }
    }

    /**
     * Starts the connect screen with a fresh, empty selected record in AppState and "from" set to
     * main.
     */
    private void openConnectIos() {
        AppState.selectedRecord = new tagRecordList.RecordItem();
        Bundle bundle = new Bundle();
        bundle.putString("from", "main");
        ActivityUtil.startActivity(activity, ConnectIosFriend.class, bundle);
    }

    /**
     * If mobile data is on and "set_share_mobilenet" is false, the user is asked first. Left
     * goes on to the connect screen. Right opens mobile network settings without connecting.
     * Back only closes the dialog.
     */
    public void connectIos() {
        // An unset key reads as false, so the prompt still shows whenever mobile data is on.
        boolean isClosedMobileNet = SettingsStore.getInstance().getBoolean("set_share_mobilenet", false);
        if (!isClosedMobileNet && WifiApManager.getInstance().isMobileDataEnabled()) {
            // Declared final so the anonymous callback below can close this same dialog.
            final DialogController controller = new DialogController(activity);
            controller.show(1, new DialogCallback() {
                @Override
                public void onLeft() {
                    controller.cancelDialog();
                    openConnectIos();
                }

                @Override
                public void onRight() {
                    controller.cancelDialog();
                    ShareUtil.openMobileNetSettings(activity);
                }

                @Override
                public void onCancel() {
                    // Keeps the base onCancel behaviour, then closes the dialog.
                    super.onCancel();
                    controller.cancelDialog();
                }
            });
            controller.showCloseMobileNet();
            // Back (through onCancel) and outside touches close the dialog, so neither opens the
            // connect screen.
            controller.setCancelable(true);
            controller.setCanceledOnTouchOutside(true);
            controller.showDialog();
        } else {
            openConnectIos();
        }
    }

    /**
     * Links the host screen used by every tap handler and by connectIos; call it before the view
     * can receive taps.
     */
    public void setData(MainActivity activity) {
        this.activity = activity;
    }



    /**
     * Maps each wired view id to its action; ids with no case fall to the default and do nothing.
     */
    class ClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.headLL://头像
                    // A tap on the head opens the host's drawer directly, with no permission step.
                    activity.toggleDrawer();
                    break;

                case R.id.record:
                    new PermissionManager(activity, hasPermit -> {
                            ActivityUtil.startActivity(activity, TransferRecordActivity.class, null);
                    }).checkPermission(false);
                    break;
                case R.id.send: //发送文件

                    // Send is the only entry here that passes true to checkPermission; the chooser
                    // is told it came from main.
                    new PermissionManager(activity, hasPermit -> {
                            Intent intent = new Intent(activity, ChoiceFileActivity.class);
                            intent.putExtra("from", "main");
                            ActivityUtil.startIntent(activity, intent);

                    }).checkPermission(true);
                    break;
                case R.id.receive: //接收文件
                    new PermissionManager(activity, hasPermit -> {
                            // Receive and the iPhone row hand off to the host activity instead of
                            // starting a screen here.
                            activity.onScanApClick();
                    }).checkPermission(false);
                    break;
                case R.id.connecteIos://连接iPhone
                    new PermissionManager(activity, hasPermit -> {
                        activity.onConnectIosClick();
                    }).checkPermission(false);
                    break;

                case R.id.aty://分享自己的APP
                    // Sharing the app opens its screen without a permission step.
                    ActivityUtil.startActivity(activity, InviteActivity.class, null);
                    break;

                // All five tiles open RecvFileActivity and differ only in the type code: app 2,
                // pic 3, music 4, video 5, file 1.
                case R.id.ll_app:
                    new PermissionManager(activity, hasPermit -> {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 2);
                        ActivityUtil.startActivity(activity, RecvFileActivity.class, bundle);
                    }).checkPermission(false);
                    break;

                case R.id.ll_pic:
                    new PermissionManager(activity, hasPermit -> {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 3);
                        ActivityUtil.startActivity(activity, RecvFileActivity.class, bundle);

                    }).checkPermission(false);
                    break;

                case R.id.ll_video:
                    new PermissionManager(activity, hasPermit -> {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 5);
                        ActivityUtil.startActivity(activity, RecvFileActivity.class, bundle);
                    }).checkPermission(false);
                    break;

                case R.id.ll_music:
                    new PermissionManager(activity, hasPermit -> {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 4);
                        ActivityUtil.startActivity(activity, RecvFileActivity.class, bundle);
                    }).checkPermission(false);
                    break;

                case R.id.ll_file:
                    new PermissionManager(activity, hasPermit -> {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 1);
                        ActivityUtil.startActivity(activity, RecvFileActivity.class, bundle);
                    }).checkPermission(false);
                    break;

                default:
                    break;
            }
        }

    }
}
