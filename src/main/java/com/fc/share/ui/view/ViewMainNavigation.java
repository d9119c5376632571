/*
 * Side navigation panel: inflates its layout, fills the head image, nickname and two tip badges
 * from AppState, and sends every row tap to one NavClickListener that opens the matching screen.
 * updateUserInfo recomputes the badges at construction and on each refresh call. setData must
 * supply the MainActivity before any tap, because every row except update uses it. Web share and
 * the private box start their screens from a PermissionManager callback; the box is the only row
 * that passes true to checkPermission, and the update row only shows a toast.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.data.AppState;
import com.fc.share.permission.PermissionManager;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.box.BoxPwdAuthActivity;
import com.fc.share.ui.activity.box.BoxPwdSetActivity;
import com.fc.share.ui.activity.navigation.AboutActivity;
import com.fc.share.ui.activity.navigation.AccountActivity;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.activity.navigation.InviteActivity;
import com.fc.share.ui.activity.navigation.MsgActivity;
import com.fc.share.ui.activity.navigation.SetActivity;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class ViewMainNavigation extends RelativeLayout {
    /**
     * Null until setData runs.
     */
    private MainActivity activity;
    private CircularImageView headImage;
    private TextView nameText;
    /**
     * Message badge, shown only while the login info reports unread messages.
     */
    private ImageView msgTip;
    private ImageView newVersionTip;
    private LinearLayout userLayout;// 用户
    private LinearLayout webShareLayout; // 云端服务
    private LinearLayout msgLayout;// 消息
    private LinearLayout inviteLayout;// 猜你想要
    private LinearLayout boxLayout;// 私密保险箱
    private LinearLayout helpLayout;// 帮助
    private LinearLayout updateLayout;// 检查升级
    private LinearLayout setLayout;// 设置
    private LinearLayout aboutLayout;// 关于

    public ViewMainNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.aty_main_navigation, this);
        initViews();
    }

    /**
     * Reloads the head and nick, then sets each badge. INVISIBLE rather than GONE keeps the
     * badge's space in the layout. A null loginInfo hides both badges, and so does an
     * unReadMessageNum of 0 for the message badge. clientInfo is read without a null check, so it
     * must be set before this runs.
     */
    private void updateUserInfo() {
        ShareUtil.loadHead(AppState.clientInfo.headName, headImage);
        nameText.setText(AppState.clientInfo.nick);

        if (AppState.loginInfo != null && AppState.loginInfo.unReadMessageNum > 0) {
            msgTip.setVisibility(VISIBLE);
        } else {
            msgTip.setVisibility(INVISIBLE);
        }

        if (AppState.loginInfo != null && AppState.loginInfo.updateInfo != null) {
            newVersionTip.setVisibility(VISIBLE);
        } else {
            newVersionTip.setVisibility(INVISIBLE);
        }
    }

    private void initViews() {

        msgTip = (ImageView) findViewById(R.id.msgTip);
        newVersionTip = (ImageView) findViewById(R.id.newVersionTip);

        userLayout = (LinearLayout) findViewById(R.id.userLL);
        webShareLayout = (LinearLayout) findViewById(R.id.main_webshare);
        msgLayout = (LinearLayout) findViewById(R.id.main_msg);
        inviteLayout = (LinearLayout) findViewById(R.id.main_invite);
        boxLayout = (LinearLayout) findViewById(R.id.main_box);
        helpLayout = (LinearLayout) findViewById(R.id.main_help);
        updateLayout = (LinearLayout) findViewById(R.id.main_update);
        setLayout = (LinearLayout) findViewById(R.id.main_set);
        aboutLayout = (LinearLayout) findViewById(R.id.main_about);

        // One listener serves all nine rows and switches on the view id.
        NavClickListener listener = new NavClickListener();
        userLayout.setOnClickListener(listener);
        webShareLayout.setOnClickListener(listener);
        msgLayout.setOnClickListener(listener);
        inviteLayout.setOnClickListener(listener);
        boxLayout.setOnClickListener(listener);
        helpLayout.setOnClickListener(listener);
        updateLayout.setOnClickListener(listener);
        setLayout.setOnClickListener(listener);
        aboutLayout.setOnClickListener(listener);

        // headImage and nameText must be found before updateUserInfo runs below, because it writes
        // to both.
        headImage = (CircularImageView) findViewById(R.id.head);
        nameText = (TextView) findViewById(R.id.name);

        updateUserInfo();
    }

    /**
     * Public entry that recomputes the head, nick and badges from the current AppState.
     */
    public void refresh() {
        updateUserInfo();
    }

    public void setData(MainActivity activity) {
        this.activity = activity;
    }



    /**
     * Dispatches row taps by id; any id without a case does nothing.
     */
    class NavClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.userLL: //用户
                    // The account screen opens for a result with request code 2; the other rows
                    // use plain starts.
                    ActivityUtil.startActivityForResult(activity, AccountActivity.class, 2, null);
                    break;
                case R.id.main_webshare://云端服务
                    new PermissionManager(activity, hasPermit -> {
                            ActivityUtil.startActivity(activity, WebShareActivity.class, null); //导航键中的 云端服务
                    }).checkPermission(false);
                    break;
                case R.id.main_msg:
                    ActivityUtil.startActivity(activity, MsgActivity.class, null);
                    // Hides the badge at once, but AppState is not changed, so the next refresh
                    // shows it again while unReadMessageNum stays above zero.
                    ViewMainNavigation.this.msgTip.setVisibility(INVISIBLE);
                    break;
                case R.id.main_invite://猜你想要
                    ActivityUtil.startActivity(activity, InviteActivity.class, null);
                    break;

                case R.id.main_set:
                    ActivityUtil.startActivity(activity, SetActivity.class, null);
                    break;

                case R.id.main_about:
                    ActivityUtil.startActivity(activity, AboutActivity.class, null);
                    break;

                case R.id.main_help:
                    ActivityUtil.startActivity(activity, HelpActivity.class, null);
                    break;

                case R.id.main_box://私密保险箱
                    new PermissionManager(activity, hasPermit -> {
                        // Picks the screen by whether a box password is stored: empty or null
                        // opens the set-password screen, otherwise the auth screen opens; both get
                        // "from" set to 1.
                        if (TextUtils.isEmpty(ShareUtil.getBoxPassword())) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", 1);
                            ActivityUtil.startActivity(activity, BoxPwdSetActivity.class, bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", 1);
                            ActivityUtil.startActivity(activity, BoxPwdAuthActivity.class, bundle);
                        }
                    }).checkPermission(true);
                    break;

                case R.id.main_update:
                    // No check is made here; the row always shows the latest-version toast.
                    ToastUtil.getInstance().show(R.string.latest_version, Toast.LENGTH_SHORT);
                    break;

                default:
                    break;
            }
        }

    }
}
