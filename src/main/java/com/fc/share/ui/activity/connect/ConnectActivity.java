/*
 * Joins another device's Wi-Fi hotspot using the ssid and password from the intent, reports the
 * hotspot's address to that host, and then asks to join its group. connectToAp starts a 20-second
 * timeout and waits for the matching SSID. The handler's message 0 then cancels the timeout and
 * calls reportIpAddress, while message 1 ends the page as a failure. Replies arrive in onResult
 * through the ConnectManager registration made in findViews: type 998 leads to sendJoin or one
 * resend of the address, and type 1000 either opens TransferDoorActivity or closes the page. The
 * closing paths all run through onConfirm, which stops the timer, queued messages, the receiver
 * and the registration.
 */
package com.fc.share.ui.activity.connect;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.accesspoint.ConnectListener;
import com.fc.share.accesspoint.FindApManager;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelOnlineClientList;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity implements ResultCallback, OnConfirmListener {
    private WifiManager wifiManager;
    private String headName;
    private String nick;
    private String ssid;
    private String pwd;
    private ViewTitle titleBar;
    private ImageView connectAnim;
    private CircularImageView selfAvatar;
    private CircularImageView apAvatar;
    private TextView selfNick;
    private TextView apNick;
    private Handler handler;
    /**
     * Set on the first matching onConnected callback, so the delayed message 0 is scheduled once
     * even if the connection is reported again.
     */
    private boolean apConnected;

    /**
     * Counts address resends after a type 998 reply with count 0; a second such reply gives up
     * instead of resending.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_connect);
        findViews();
        // Depends on findViews having bound the views it fills.
        loadConnectData();
    }

    /**
     * 控件初始化
     */
    public void findViews() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // From here on, onResult receives replies until openTransferDoor or onConfirm unregisters
        // this activity.
        ConnectManager.getInstance().register(this);
        titleBar = findViewById(R.id.viewTitle);
        connectAnim = findViewById(R.id.connectAni);
        selfAvatar = findViewById(R.id.selfAvater);
        apAvatar = findViewById(R.id.apAvater);
        selfNick = findViewById(R.id.selfNick);
        apNick = findViewById(R.id.apNnick);
    }

    /**
     * 加载连接信息
     */
    public void loadConnectData() {
        headName = getIntent().getStringExtra("headName");
        nick = getIntent().getStringExtra("nick");
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        titleBar.setTitleText(this, "");

        // The own avatar and nick come from AppState.clientInfo; the peer's come from the intent
        // extras read above.
        ShareUtil.loadHead(AppState.clientInfo.headName, selfAvatar);
        ShareUtil.loadHead(headName, apAvatar);
        selfNick.setText(AppState.clientInfo.nick);
        apNick.setText(nick);
        ((AnimationDrawable) connectAnim.getDrawable()).start();

        // Created without an explicit Looper, so it binds to the thread running initViews; the
        // Timer thread and the connect listener send their messages to it.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    cancelTimeout();
                    reportIpAddress();
                } else if (msg.what == 1) {
                    // This timeout path records status 2; onResult records 3, 4 or 5 on its own
                    // paths.
                    AppState.selectedRecord.status = 2;

                    ToastUtil.getInstance().show("连接失败", Toast.LENGTH_SHORT);
                    setResult(RESULT_CANCELED);
                    onConfirm();
                }
            }
        };
        // Stored as whole seconds in a string, e.g. 12345678 ms gives "12345".
        AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
        connectToAp();
        retryCount = 0;
    }

    /**
     * 链接WIFI
     */
    public void connectToAp() {
        // Starting the timeout before connecting means that, if no matching onConnected leads to
        // message 0 within 20 s, message 1 closes the page.
        startTimeout();
        FindApManager.getInstance().connect(ssid, pwd, new ConnectListener() {
            @Override
            public void onPasswordError() {
                ToastUtil.getInstance().show("密码错误", Toast.LENGTH_SHORT);
                setResult(RESULT_CANCELED);
                onConfirm();
            }

            @Override
            public void onConnected(String apSsid) {
                Logger.logError("tag", "apSsid:" + ssid);
                // The reported SSID is accepted both wrapped in double quotes and bare: for ssid
                // MyAp, either "\"MyAp\"" or "MyAp" matches, and any other name is ignored.
                if (apSsid.equals("\"" + ssid + "\"") || apSsid.equals("" + ssid)) {
                    FindApManager.getInstance().stopConnectReceiver();
                    if (!apConnected) {
                        apConnected = true;
                        // Message 0 waits 5000 ms on API levels above 24 and 3000 ms otherwise;
                        // the 20 s timeout keeps running until message 0 cancels it.
                        if (Build.VERSION.SDK_INT > 24) {
                            handler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            handler.sendEmptyMessageDelayed(0, 3000);
                        }
                    }
                }
            }
        });
    }

    private Timer timeoutTimer;

    private void startTimeout() {
        // Each call makes a new Timer and replaces the field; its single task fires after 20000 ms
        // on the Timer's own thread and hands off to the handler as message 1.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 20000);
    }

    private void cancelTimeout() {
        // The null check lets both message 0 and onConfirm call this without harm, whichever comes
        // first.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * 提交服务器地址
     */
    private void reportIpAddress() {
        // The DHCP server address of the joined hotspot is taken as the host's IP. It is stored in
        // hostIp and sent to that host.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String ip = Formatter.formatIpAddress(dhcpInfo.serverAddress);

        Logger.logError("tag", "local ip:" + Formatter.formatIpAddress(dhcpInfo.ipAddress)
                + "  server ip:" + ip);
        // intToIp is used only for these log lines.
        Logger.logError("tag", "server ip:" + intToIp(dhcpInfo.gateway));
        Logger.logError("tag", "local ip:" + intToIp(wifiManager.getConnectionInfo().getIpAddress()));
        // hostIp is updated on every call, so a resend from onResult reads the DHCP data again and
        // overwrites it.
        AppState.hostIp = ip;
        ClientMessageHandler.getInstance().sendText(ip);
    }
    /**
     * Takes the lowest byte as the first octet; e.g. 0x0101A8C0 gives 192.168.1.1. Masking with
     * 255 also copes with negative ints, whose high bits the shift would otherwise carry along.
     */
    public  String intToIp(int i) {
        return (i & 255) + "." + ((i >> 8) & 255) + "." + ((i >> 16) & 255) + "."
                + ((i >> 24) & 255);
    }

    /**
     * Set when a join reply carries code 3, so a later type 999 result leaves the page open while
     * the dialog is showing.
     */
    private boolean rejected;

    /**
     * 显示无法加入的提示框
     */
    public void showKickedDialog() {
        final DialogController dialog = new DialogController(this);

        dialog.show(2, new DialogCallback() {

            @Override
            public void onConfirm() {
                super.onConfirm();
                dialog.cancelDialog();

                // The saved network for this ssid is removed before the page closes.
                WifiApManager.getInstance().removeSavedNetwork(ssid);
                setResult(RESULT_CANCELED);
                // Qualified because, inside the callback, a bare onConfirm would refer to the
                // DialogCallback's own method.
                ConnectActivity.this.onConfirm();
            }
        });

        dialog.showLoginRestricted();
        dialog.showDialog();
    }

    /**
     * 打开传话
     */
    public void openTransferDoor() {
        ThumbnailServer.getInstance().start();
        // Unregistered before starting the next page, so replies no longer reach this activity;
        // onConfirm unregisters again.
        ConnectManager.getInstance().unregister(this);
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("nick", nick);
        ActivityUtil.startActivity(this, TransferDoorActivity.class, bundle);
        setResult(RESULT_OK);
        onConfirm();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        cancelTimeout();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        FindApManager.getInstance().stopConnectReceiver();
        ConnectManager.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
    }

    @Override
    public void onResult(int handle, Result result) {
        // Only handle 1 replies are processed; all others are ignored.
        if (handle != 1)
            return;

        switch (result.type) {
            case 998:
                // Count 1 serializes clientInfo, with isHost 0 and an empty ip, through Gson into
                // a JSONObject and sends it as the join request.
                if (result.count == 1) {
                    AppState.selectedRecord.status = 3;
                    AppState.clientInfo.isHost = 0;
                    AppState.clientInfo.ip = "";
                    JSONObject obj;
                    try {
                        obj = new JSONObject(new Gson().toJson(AppState.clientInfo));
                        ClientMessageHandler.getInstance().sendJoin(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (result.count == 0) {

                    // Trace: the first count-0 reply finds retryCount 0, raises it to 1 and
                    // resends the address; the second finds 1 and closes with status 5.
                    if (retryCount > 0) {

                        AppState.selectedRecord.status = 5;
                        WifiApManager.getInstance().removeSavedNetwork(ssid);
                        setResult(RESULT_CANCELED);
                        onConfirm();
                        ToastUtil.getInstance().show("连接失败", Toast.LENGTH_SHORT);
                    } else {
                        retryCount++;
                        reportIpAddress();
                    }
                }
                break;

            case 1000:

                if (result.count == 1) {
                    AppState.selectedRecord.status = 3;
                    ModelOnlineClientList list = JsonUtils.fromJson((JSONObject) result.value,
                            ModelOnlineClientList.class);
                    // With a null onlineList the record still says 3, but the page stays open and
                    // nothing else happens.
                    if (list.onlineList != null) {
                        AppState.clientInfoList = list.onlineList;
                        openTransferDoor();
                    }
                    return;
                } else if (result.count == 0) {
                    AppState.selectedRecord.status = 4;
                    // A missing code defaults to 1, so only an explicit 3 shows the dialog; any
                    // other code removes the saved network, toasts the server's msg and closes.
                    int code = ((JSONObject) result.value).optInt("code", 1);
                    if (code == 3) {
                        rejected = true;
                        showKickedDialog();
                        return;
                    }

                    WifiApManager.getInstance().removeSavedNetwork(ssid);
                    ToastUtil.getInstance().show(((JSONObject) result.value).optString("msg"), Toast.LENGTH_LONG);
                } else {
                    // Counts other than 0 and 1 leave the page unchanged.
                    return;
                }

                setResult(RESULT_CANCELED);
                onConfirm();
                break;

            case 999:
                // Type 999 closes the page with status 5 unless the join was refused with code 3.
                if (!rejected) {
                    AppState.selectedRecord.status = 5;
                    WifiApManager.getInstance().removeSavedNetwork(ssid);
                } else {
                    return;
                }
                setResult(RESULT_CANCELED);
                onConfirm();
                break;
        }

    }
}
