/*
 * Shows one scanned hotspot as a list row. setData derives a nick and head key from the SSID, and
 * a tap asks ScanApActivity to connect, first through a password dialog when the hotspot
 * advertises WPA-PSK or WPA2-PSK. The constructor casts its context, so the row must be created
 * with a ScanApActivity.
 */
package com.fc.share.ui.activity.connect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class ReceiverItem extends LinearLayout {

    private CircularImageView headImage;

    private TextView nickText;

    private String headKey;

    private String nick;

    public ScanResult scanResult;

    private ScanApActivity activity;

    private Handler handler;

    public ReceiverItem(Context context) {
        super(context);
        activity = (ScanApActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.scan_ap_item, this);
        initViews();
    }

    private void initViews() {
        headImage = findViewById(R.id.head);
        nickText = findViewById(R.id.nick);
    }

    private void showPasswordDialog() { //弹出八位以上的密码框
        final DialogController dialog = new DialogController(activity);

        // In this dialog onRight is the path that checks the input and connects, and onLeft
        // only closes the dialog.
        dialog.show(15, new DialogCallback() {

            @Override
            public void onLeft() {
                ShareUtil.hideKeyboard(activity, dialog.getEditText());
                dialog.cancelDialog();
            }

            @Override
            public void onRight() {
                ShareUtil.hideKeyboard(activity, dialog.getEditText());
                String password = dialog.getInputText();
                // Empty input or fewer than 8 characters keeps the dialog open with a toast, e.g.
                // "1234567" is refused and "12345678" is accepted.
                if (TextUtils.isEmpty(password) || (password.length() < 8)) {
                    ToastUtil.getInstance().show("请输入长度不少于8位的密码", Toast.LENGTH_SHORT);
                    return;
                }

                dialog.cancelDialog();
                activity.connectAp(headKey, nick, scanResult.SSID, password);

            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });

        dialog.setContent("请输入密码");
        dialog.showDialog();

        // The handler is created on first use and reused; the keyboard is requested for the input
        // field 300 ms after the dialog shows.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() { //ScanAP接受文件密码弹窗显示时候默认获取输入焦点

            @Override
            public void run() {
                ShareUtil.showKeyboard(dialog.getEditText());
            }
        }, 300);
    }

    public void setData(final ScanResult scanResult) {
        this.scanResult = scanResult;

        // SSIDs starting with "AndroidShare" get a fixed head and key "f". Any other SSID is read
        // in the form CreateApActivity.startAp builds: characters 1 to 3 are the head key, and the
        // text after the first '-' is decoded as the nick.
        if (scanResult.SSID.startsWith("AndroidShare")) {
            nick = scanResult.SSID.replace("AndroidShare_", "传友");
            headKey = "f";
            headImage.setImageResource(R.drawable.icon_head_fn);
        } else {
            int index = scanResult.SSID.indexOf("-");
            nick = ShareUtil.decodeName(scanResult.SSID.substring(index + 1));
            headKey = scanResult.SSID.substring(1, 4);
            ShareUtil.loadHead(headKey, headImage);
        }

        nickText.setText(nick);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(scanResult.capabilities) && (scanResult.capabilities.contains("WPA-PSK") || scanResult.capabilities.contains("WPA2-PSK"))) { //判断WiFi热点是否需要密码
                    showPasswordDialog();
                } else {
                    // Hotspots without PSK in their capabilities connect with an empty password.
                    activity.connectAp(headKey, nick, scanResult.SSID, "");
                }
            }
        });
    }
}
