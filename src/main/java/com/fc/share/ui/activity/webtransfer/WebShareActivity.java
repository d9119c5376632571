/*
 * Runs a local HTTP transfer server while the phone is on Wi-Fi and lets a computer pair with it.
 * A network broadcast receiver feeds handleWifiChange, which moves wifiStatus between -1
 * (unknown), 0 (no network), 1 (network, no client) and 2 (client accepted), swaps the status
 * layouts, and starts or stops the HttpServer. RequestRouter is given this activity and its
 * Handler. Pairing requests then arrive as messageAuthRequest and are answered through
 * RequestRouter.respondToPending with a JSON ModelWebShareAuth. After acceptance an AuthTimer
 * thread watches for idleness. stopTransfer is the teardown used for back, disconnect, timeout and
 * server failure.
 */
package com.fc.share.ui.activity.webtransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.model.ModelWebShareAuth;
import com.fc.share.http.HttpServer;
import com.fc.share.http.RequestRouter;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

public class WebShareActivity extends BaseActivity implements Handler.Callback, EventListener, OnConfirmListener {
  /** 自定义Title */
  private ViewTitle titleView;
  /** WIFi状态显示区 */
  private ImageView statusImage;
  /** 没有网络显示区 */
  private LinearLayout noNetLayout;
  /** 网络已连接,但是没客户端连接 */
  private LinearLayout netOkLayout;
  /** 有客户端连接 */
  private LinearLayout connectOkLayout;
  /** WIFI名称 */
  private TextView wifiNameText;
  private TextView ipText;
  private Button setWifiButton;
  private Button closeConnectionButton;
  private Button recvFileButton;
  private HttpServer transferServer;
  private Handler handler;
  /** 当前session ID */
  private String sessionId;
  /**
   * Raw integer from WifiInfo, with the first address byte in the lowest bits. ipToString formats
   * it once the server reports its port.
   */
  private int ipAddress;
  /** 认证时间循环监听是否运行中 */
  private volatile boolean authRunning;
  /** 网络广播接收器是否已注册 */
  private boolean receiverRegistered;
  private AuthTimer authTimer;
  private DialogController exitDialog;
  private DialogController authDialog;
  /**
   * Id of the request whose answer is still waiting for the user's choice in the auth dialog. It
   * is nulled after the reply is sent.
   */
  private String pendingRequestId;

  /**
   * These codes are handled in handleMessage. The Handler that receives them is the one passed to
   * RequestRouter.init. For messageAuthRequest, msg.obj carries the request id.
   */
  public final int messageAuthRequest = 1;

  public final int messageDisconnect = 6;
  /** 等待客户端连接超时,发送此消息 */
  public final int messageTimeout = 7;
  /** WiFi状态, 默认是-1, 0:无网络, 1:有网络但无客户端连接, 2:有网络,有客户端已连接 */
  private int wifiStatus = -1;
  public String getSessionId() {
    return sessionId;
  }
  /**
   * Values 0, 1 and 2 each show exactly one of the three layouts. Any other value only makes the
   * status image visible.
   */
  public void onStateChanged(int status) {
    if (statusImage.getVisibility() != View.VISIBLE) {
      statusImage.setVisibility(View.VISIBLE);
    }
    if (status == 1) {
      noNetLayout.setVisibility(View.GONE);
      netOkLayout.setVisibility(View.VISIBLE);
      connectOkLayout.setVisibility(View.GONE);
      statusImage.setImageResource(R.drawable.web_ok_net);
    } else if (status == 0) {
      statusImage.setImageResource(R.drawable.web_no_net);
      noNetLayout.setVisibility(View.VISIBLE);
      netOkLayout.setVisibility(View.GONE);
      connectOkLayout.setVisibility(View.GONE);
    } else if (status == 2) {
      statusImage.setImageResource(R.drawable.web_connect_ok);
      noNetLayout.setVisibility(View.GONE);
      netOkLayout.setVisibility(View.GONE);
      connectOkLayout.setVisibility(View.VISIBLE);
    }

  }
  /**
   * Acts only on state transitions. For example, repeated connected broadcasts while status is 1
   * do nothing, so the server is not restarted. A non-empty name while status is 2 is also
   * ignored. Losing the network while status is 2 closes the whole screen rather than returning to
   * status 0.
   */
  private void handleWifiChange(String wifiName, int ipAddress) {
    Logger.logDebug("WebShareActivity", "ssid==" + wifiName + " ,curStatu==" + wifiStatus);
    if (!TextUtils.isEmpty(wifiName)) {
      if (wifiStatus == -1 || wifiStatus == 0) {
        Logger.logError("tag", "wifi ok");
        onStateChanged(1);
        wifiStatus = 1;
        wifiNameText.setText(String.format(getResources().getString(R.string.webshare_wifiname), wifiName));
        this.ipAddress = ipAddress;
        // Any previous server is stopped before a new one is started, so at most one is left
        // running from this path.
        if (transferServer != null) {
          transferServer.stop();
          transferServer = null;
        }
        startTransfer();
      }
    } else {
      if (wifiStatus == 1 || wifiStatus == -1) {
        Logger.logError("tag", "wifi not ok");
        wifiStatus = 0;
        onStateChanged(0);
        if (transferServer != null) {
          transferServer.stop();
          transferServer = null;
        }
      } else if (wifiStatus == 2) {
        ToastUtil.getInstance().show("连接已断开", 1);
        stopTransfer();
      }
    }
  }

  /**
   * Only NETWORK_STATE_CHANGED_ACTION is acted on, although WIFI_STATE_CHANGED_ACTION is also
   * registered. Any state other than CONNECTED, and a missing network extra, fall through to
   * handleWifiChange("", -1), which counts as no network.
   */
  private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.logError("tag", "connectReceiver onReceive() action==" + intent.getAction());
      if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (parcelableExtra != null) {
          NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
          Logger.logDebug("tag", "NetworkInfo===" + networkInfo.toString());
          if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
              WifiInfo connectionInfo = wifiManager.getConnectionInfo();
              Logger.logError("tag", "connectReceiver ssid==" + connectionInfo.getSSID());
              // The SSID comes back wrapped in quotes, so a network called Home arrives as "Home"
              // and is shown as Home.
              String ssid = connectionInfo.getSSID().replaceAll("\"", "");// 去除双引号
              handleWifiChange(ssid, connectionInfo.getIpAddress());
            }
            // Returning here keeps a connected network from also reaching the no-network call
            // below.
            return;
          }
        }
        handleWifiChange("", -1);
      }
    }
  };
  /**
   * Accepting replies with status 0 and the session id, and moves the screen to the connected
   * state. Rejecting replies with status 1 and an empty sid, and clears sessionId so the next
   * request is treated as new. The timer is created only once per activity. lastActivityTime is
   * reset first so the idle window starts from the acceptance.
   */
  private void sendAuthResult(boolean accept) {
    ModelWebShareAuth authMsg = new ModelWebShareAuth();
    boolean isOk = false;
    if (accept) {
      authMsg.status = 0;
      wifiStatus = 2;
      onStateChanged(2);
      isOk = true;
      authMsg.sid = sessionId;
      if (authTimer == null) {
        authRunning = true;
        RequestRouter.lastActivityTime = System.currentTimeMillis();
        authTimer = new AuthTimer();
        authTimer.start();
      }
    } else {
      sessionId = "";
      authMsg.status = 1;
      authMsg.sid = "";
    }
    authMsg.os = "android";
    RequestRouter.respondToPending(isOk, pendingRequestId, new Gson().toJson(authMsg));
    pendingRequestId = null;
  }
  /**
   * Polls every 2 seconds and gives up once more than 11000 ms pass without activity. For example,
   * with last activity at 0 s, the checks from 0 s to 10 s pass and the check at 12 s posts
   * messageTimeout. The loop also ends when authRunning is cleared, at most one sleep later.
   */
  class AuthTimer extends Thread {

    @Override
    public void run() {
      super.run();
      while (authRunning) {
        if (System.currentTimeMillis() - RequestRouter.lastActivityTime > 10 * 1000 + 1000) {
          authRunning = false;
          handler.sendEmptyMessage(messageTimeout);
        } else {
          try {
            Thread.sleep(2 *1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } 
      }      
    }
  }
  /**
   * Reads the bytes from the lowest to the highest, so 0x0101A8C0 becomes 192.168.1.1. The & 0xff
   * discards the sign bits that >> copies in for the top byte.
   */
  private String ipToString(int ipAddress) {
    StringBuilder sb = new StringBuilder();
    sb.append((ipAddress & 0xff));
    sb.append(".");
    sb.append(((ipAddress >> 8) & 0xff));
    sb.append(".");
    sb.append(((ipAddress >> 16) & 0xff));
    sb.append(".");
    sb.append(((ipAddress >> 24) & 0xff));
    return sb.toString();
  }
  /**
   * The flag lets releaseReceiverAndServer unregister only a receiver that was actually
   * registered.
   */
  private void registerWifiReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    registerReceiver(connectReceiver, filter);
    receiverRegistered = true;
  }
  /**
   * Registers for EventBus events here so that onEvent receives the server start result (117). The
   * status image stays hidden until the first state change.
   */
  private void setupViews() {
    EventBus.getInstance().register(this);
    titleView = (ViewTitle) findViewById(R.id.viewTitle);
    titleView.setTitleRes(this, R.string.webshare_webTransfer);
    statusImage = (ImageView) findViewById(R.id.statusImage);
    noNetLayout = (LinearLayout) findViewById(R.id.noNetLL);
    netOkLayout = (LinearLayout) findViewById(R.id.netOKLL);
    connectOkLayout = (LinearLayout) findViewById(R.id.connectOKLL);
    wifiNameText = (TextView) findViewById(R.id.wifiName);
    ipText = (TextView) findViewById(R.id.ip);

    setWifiButton = (Button) findViewById(R.id.setWiFi);
    closeConnectionButton = (Button) findViewById(R.id.closeConnection);
    recvFileButton = (Button) findViewById(R.id.recvFile);
    statusImage.setVisibility(View.INVISIBLE);
    noNetLayout.setVisibility(View.GONE);
    netOkLayout.setVisibility(View.GONE);
    connectOkLayout.setVisibility(View.GONE);
    setWifiButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showWifiSettingsDialog();
      }
    });
    closeConnectionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showDisconnectDialog();
      }
    });
    recvFileButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openRecvActivity();
      }
    });
  }
  /**
   * Whether the server came up is reported later through event 117, handled in onEvent.
   */
  private void startTransfer() {
    transferServer = new HttpServer();
    transferServer.start();
    WebTransferManager.getInstance().enable();
  }
  private void showWifiSettingsDialog() {
    final DialogController dialog = new DialogController(this);
    dialog.show(1, new DialogCallback() {

      @Override
      public void onLeft() {
        // 取消
        dialog.cancelDialog();
      }

      @Override
      public void onRight() {
        // 跳转到手机WiFi设置
        dialog.cancelDialog();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }

      @Override
      public void onCancel() {
        dialog.cancelDialog();
      }
    });
    dialog.setTitleRes(R.string.dialog_title_connect_wifi);
    dialog.setContentTextRes(R.string.dialog_content_connect_wifi);
    dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
    dialog.setRightButtonTextRes(R.string.dialog_btn_set);
    dialog.setLeftButtonTextColor(getResources().getColor(R.color.purple_bg));
    dialog.showDialog();
  }
  /**
   * Kept in a field so stopTransfer can dismiss the dialog if teardown starts while it is open.
   */
  private void showDisconnectDialog() {
    exitDialog = new DialogController(this);
    exitDialog.show(1, new DialogCallback() {

      @Override
      public void onLeft() {
        // 取消
        exitDialog.cancelDialog();
      }

      @Override
      public void onRight() {
        exitDialog.cancelDialog();
        stopTransfer();
      }

      @Override
      public void onCancel() {
        exitDialog.cancelDialog();
      }
    });
    exitDialog.setTitle("操作提示");
    exitDialog.setContent("确定断开连接并退出？");
    exitDialog.setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    exitDialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
    exitDialog.setRightButtonTextRes(R.string.dialog_btn_yes);
    exitDialog.setCanceledOnTouchOutside(false);
    exitDialog.setCancelable(true);
    exitDialog.showDialog();
  }
  /**
   * The dialog cannot be cancelled or dismissed by touching outside, so the only way out is
   * through onLeft or onRight, each of which sends a reply.
   */
  private void showAuthRequestDialog() {
    if (authDialog != null) {
      authDialog = null;
    }
    authDialog = new DialogController(this);
    authDialog.show(1, new DialogCallback() {

      @Override
      public void onLeft() {
        // 拒绝
        authDialog.cancelDialog();
        sendAuthResult(false);
      }

      @Override
      public void onRight() {
        // 允许
        authDialog.cancelDialog();
        sendAuthResult(true);
      }

    });
    authDialog.setTitle("操作提示");
    authDialog.setContent("电脑端请求连接你的手机");
    authDialog.setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    authDialog.setLeftButtonText("拒绝");
    authDialog.setRightButtonText("允许");
    authDialog.setCanceledOnTouchOutside(false);
    authDialog.setCancelable(false);
    authDialog.showDialog();
  }
  /**
   * The activity unregisters from EventBus before posting 116, so it does not receive its own
   * close event. The AuthTimer is stopped only through the flag and is not waited for. The
   * receiver and server are released before the shared caches and router are reset, and finishing
   * comes last.
   */
  private void stopTransfer() {
    if (exitDialog != null && exitDialog.isShowing()) {
      exitDialog.cancelDialog();
    }
    if (authTimer != null) {
      authRunning = false;
    }
    sessionId = "";
    EventBus.getInstance().unregister(this);
    // 通知接收文件页面关闭
    EventBus.getInstance().post(116, 0, 0, null);
    WebTransferManager.getInstance().cancelAll();
    WebTransferManager.getInstance().clear();
    WebTransferManager.getInstance().stop();
    releaseReceiverAndServer();
    WebTransferMediaCache.resetCache();
    RequestRouter.reset();
    ActivityUtil.finishActivity(this);
  }

  @Override
  public void onConfirm() {
    if (!TextUtils.isEmpty(sessionId)) {
      showDisconnectDialog();
    } else {
      stopTransfer();
    }
  }
  @Override
  public void onEvent(int eventType, int arg1, int arg2, Object obj) {
    if (eventType == 117) {
      if(arg1 == 1){
      ipText.setText("http://" + ipToString(ipAddress) + ":" + arg2);
      }else if(arg1 == 0){
        ToastUtil.getInstance().show("创建传输服务失败,请重启应用后重试", 1);
        stopTransfer();
      }
    }
  }
  @Override
  protected void initViews() {
    setContentView(R.layout.aty_webshare);
    setupViews();
    handler = new Handler(this);
    RequestRouter.init(this, handler);
    // On API 26 and above, the Wi-Fi receiver is registered only once permission 2 is held.
    // Otherwise registration waits for onRequestPermissionsResult.
    if(Build.VERSION.SDK_INT>=26) {
      if(!PermissionHelper.hasPermission(this, 2)) {
        PermissionHelper.requestPermission(this, 2);
      }else {
        registerWifiReceiver();
      }
    }else {
      registerWifiReceiver();
    }

  }
  @Override
  public boolean handleMessage(Message msg) {
    // If the auth dialog is already open, the newer request takes over pendingRequestId and the
    // older one is rejected. The dialog's answer then applies to the newest request, using the
    // sessionId generated for the first one.
    if (msg.what == messageAuthRequest) {
      // 认证请求
      if (authDialog != null && authDialog.isShowing()) {
        // 拒绝上一个待处理的请求
        String oldId = pendingRequestId;
        pendingRequestId = msg.obj.toString();
        ModelWebShareAuth authMsg = new ModelWebShareAuth();
        authMsg.status = 1;
        authMsg.sid = "";
        authMsg.os = "android";
        RequestRouter.respondToPending(false, oldId, new Gson().toJson(authMsg));
      } else {
        // A session id of 36 random characters is created before asking the user. A rejection
        // clears it again.
        if (TextUtils.isEmpty(sessionId)) {
          pendingRequestId = msg.obj.toString();
          sessionId = ShareUtil.generateRandomString(36);
          showAuthRequestDialog();
        } else {
          // 之前已经认证通过了,直接返回
          ModelWebShareAuth authMsg = new ModelWebShareAuth();
          authMsg.status = 0;
          authMsg.sid = sessionId;
          authMsg.os = "android";
          RequestRouter.respondToPending(true, msg.obj.toString(), new Gson().toJson(authMsg));
        }
      }
    }else if(msg.what == messageDisconnect || msg.what == messageTimeout){
      ToastUtil.getInstance().show("连接已断开", 1);
      stopTransfer();
    }

    return false;
  }
  /**
   * WebTransferManager.tryAcquire runs before the receive page is started. That page then
   * registers its own Handler with the manager.
   */
  public void openRecvActivity() {
    WebTransferManager.getInstance().tryAcquire();
    ActivityUtil.startActivity(WebShareActivity.this, WebTransferRecvActivity.class, null);
  }
  @Override
  public void onBackPressed() {
    if (!TextUtils.isEmpty(sessionId)) {
      showDisconnectDialog();
    } else {
      stopTransfer();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  /**
   * Calling releaseReceiverAndServer after stopTransfer has no further effect, because both the
   * flag and the null check guard it.
   */
  @Override
  protected void onDestroy() {
    authRunning = false;
    releaseReceiverAndServer();
    super.onDestroy();
  }

  /** Unregisters the network receiver if it is registered and stops the server; a second call does nothing. */
  private void releaseReceiverAndServer() {
    if (connectReceiver != null && receiverRegistered) {
      receiverRegistered = false;
      unregisterReceiver(connectReceiver);
    }
    if (transferServer != null) {
      transferServer.stop();
      transferServer = null;
    }
  }
  /**
   * Only request code 110 is handled. The receiver is registered whether or not the permission was
   * granted; a denial only shows a toast.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if(requestCode == 110) {
      if(grantResults.length <=0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED) {
        ToastUtil.getInstance().show("未授权定位权限，无法获取WiFi名称",1);
      }
      registerWifiReceiver();
    }
  }

}
