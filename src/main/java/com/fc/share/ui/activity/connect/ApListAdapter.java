/*
 * Shows each Wi-Fi scan result as a list row with a nickname and head image worked out from its
 * SSID, and turns a tap on a row into a call to the activity's connectAp. On each bind, getView
 * joins nick, head key, SSID and capabilities into the row layout's tag, and the click listener
 * splits that tag again. Results whose capabilities mention WPA-PSK or WPA2-PSK first go through a
 * password dialog that needs at least eight characters. Other results connect at once with an
 * empty password.
 */
package com.fc.share.ui.activity.connect;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class ApListAdapter extends BaseAdapter {
    /**
     * Owned by the adapter. setScanResults copies entries into it, so later changes to the
     * caller's list do not reach the rows until the next call.
     */
    private List<ScanResult> scanResults;
    private ScanApActivity activity;

    /**
     * Created lazily on the first password dialog. The no-argument Handler binds to the calling
     * thread's looper, which here is the click thread.
     */
    private Handler handler;

    public ApListAdapter(ScanApActivity activity) {
        this.activity = activity;
        this.scanResults = new ArrayList<ScanResult>();
    }

    private void showPasswordDialog(final String headKey, final String nick, final String ssid) {
        final DialogController dialog = new DialogController(activity);
        dialog.show(15,
                new DialogCallback() {
                    @Override
                    public void onRight() {
                        ShareUtil.hideKeyboard(activity, dialog.getEditText());
                        String pwd = dialog.getInputText();
                        // Empty or short input returns before cancelDialog, so the dialog stays
                        // open with a toast and the user can retry.
                        if (TextUtils.isEmpty(pwd)
                                || pwd.length() < 8) {
                            ToastUtil.getInstance().show("请输入长度不少于8位的密码", Toast.LENGTH_SHORT);
                            return;
                        }
                        dialog.cancelDialog();
                        // Argument order is headKey, nick, ssid, pwd, matching connectAp's
                        // signature rather than the order showPasswordDialog received them in.
                        activity.connectAp(headKey, nick, ssid, pwd);
                    }

                    @Override
                    public void onCancel() {
                        dialog.cancelDialog();
                    }

                    @Override
                    public void onLeft() {
                        ShareUtil.hideKeyboard(activity, dialog.getEditText());
                        dialog.cancelDialog();
                    }
                });
        dialog.setContent("请输入密码");
        dialog.showDialog();

        // The keyboard is requested 300 ms after showDialog returns rather than at once, so the
        // dialog's edit text is on screen when focus is asked for.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareUtil.showKeyboard(dialog.getEditText());
            }
        }, 300);
    }

    public void setScanResults(List<ScanResult> mscanResults) {
        // Clear then copy. A null or empty argument leaves the adapter empty but still notifies,
        // so the list redraws as blank.
        this.scanResults.clear();
        if (mscanResults != null && mscanResults.size() > 0) {
            this.scanResults.addAll(mscanResults);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return scanResults != null ? scanResults.size() : 0;

    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list; the framework only
        // asks for positions below getCount.
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;

        // View holder pattern: child lookups run once per inflated row and are reused through the
        // view's tag when convertView is recycled.
        if (convertView == null) {

            holder = new ViewHolder();
            // 如果convertView为空，则调用View类的inflate方法初始化View的布局，并获得View
            view = View.inflate(activity, R.layout.view_aplist_item, null);
            // 初始化holder中的组件
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll);
            holder.headImage = (CircularImageView) view.findViewById(R.id.head);
            holder.ssidText = (TextView) view.findViewById(R.id.ssid);
            view.setTag(holder);
        } else {

            // 如果convertView不为空则直接取得holder来重用convertView的组件
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        ScanResult result = scanResults.get(position);

        String nick, headKey;
        // For SSID "AndroidShare_abc", replace gives nick "传友abc", the head key is the fixed "f",
        // and a built-in drawable is shown.
        if (result.SSID.startsWith("AndroidShare")) {
            nick = result.SSID.replace("AndroidShare_", "传友");
            holder.headImage.setImageResource(R.drawable.icon_head_fn);
            headKey = "f";
        } else {
            // If there is no "-", indexOf gives -1, so substring starts at 0 and the whole SSID is
            // decoded. For "x123-abc", "abc" is decoded and the head key is "123". An SSID shorter
            // than four characters makes substring(1, 4) throw.
            String ssidEncode = result.SSID.substring(result.SSID.indexOf("-") + 1);
            nick = ShareUtil.decodeName(ssidEncode);
            headKey = result.SSID.substring(1, 4);
            ShareUtil.loadHead(headKey, holder.headImage);
        }
        holder.ssidText.setText(nick);
        // The tag is rewritten on every bind, so a recycled row's listener always reads the values
        // of its current result. Split order is 0 nick, 1 head key, 2 SSID, 3 capabilities.
        String keys = nick + "@%" + headKey + "@%" + result.SSID + "@%" + result.capabilities;
        holder.itemLayout.setTag(keys);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] strs = v.getTag().toString().split("@%");
                if (!TextUtils.isEmpty(strs[3])) {
                    // Only these two substrings trigger the password dialog; any other capability
                    // string connects with "" as the password.
                    if (strs[3].contains("WPA-PSK")
                            || strs[3].contains("WPA2-PSK")) {
                        showPasswordDialog(strs[1], strs[0], strs[2]);
                        return;
                    }
                }
                activity.connectAp(strs[1], strs[0], strs[2], "");
            }
        });
        return view;

    }

    class ViewHolder {
        public LinearLayout itemLayout;
        public CircularImageView headImage;
        public TextView ssidText;

    }

}
