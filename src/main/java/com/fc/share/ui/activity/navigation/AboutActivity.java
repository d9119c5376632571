/*
 * Shows the About screen: binds the title, prints the installed version name prefixed with "V",
 * and routes taps on three link views through one shared ProtocolLinkListener. The web link runs
 * checkUpdate, which compares a stored version flag and either shows a toast or opens the update
 * URL in an external viewer. The other two links open UserProtocolActivity, each with a different
 * "type" extra. Back and onConfirm both end in ActivityUtil.finishActivity.
 */
package com.fc.share.ui.activity.navigation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

/**
 * 关于
 *
 */
public class AboutActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleView;

    private TextView appVersionText;

    private TextView webLink, qqLink, sinaLink;

    @Override
    protected void initViews() {
        // The layout must be set before bindViews, because every findViewById there reads from
        // this content view.
        setContentView(R.layout.aty_about);
        bindViews();
    }

    private void bindViews() {
        titleView = findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.main_navigation_about);

        appVersionText = findViewById(R.id.appVersion);
        try {
            // For a versionName of "2.1" the text becomes "V2.1"; if the package lookup throws,
            // the view keeps whatever text the layout gives it.
            appVersionText.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        webLink = findViewById(R.id.web);
        qqLink = findViewById(R.id.qq);
        sinaLink = findViewById(R.id.sina);
        // One listener instance serves all three links and tells them apart by view id in onClick.
        ProtocolLinkListener linkListener = new ProtocolLinkListener();
        webLink.setOnClickListener(linkListener);
        qqLink.setOnClickListener(linkListener);
        sinaLink.setOnClickListener(linkListener);
    }

    private void checkUpdate() {
        String newVer = ShareUtil.getVersionFlag(getApplicationContext());
        // Only a flag exactly equal to "8" counts as up to date and shows the toast; every other
        // value opens the update URL.
        if (newVer.equals("8")) {
            ToastUtil.getInstance().show(R.string.latest_version, 0);
        } else {
            String url = ShareUtil.getUpdateUrl(getApplicationContext());
            // The URL goes to whatever app handles ACTION_VIEW, so the update page opens outside
            // this activity.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
    }

    class ProtocolLinkListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.web:
                    // 检查新版本
                    checkUpdate();
                    break;
                case R.id.qq: {
                    Bundle bundle = new Bundle();
                    // The qq and sina links open the same UserProtocolActivity and differ only in
                    // the "type" extra, 2 here and 1 below.
                    bundle.putInt("type", 2);
                    ActivityUtil.startActivity(AboutActivity.this, UserProtocolActivity.class, bundle);
                    break;
                }
                case R.id.sina: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    ActivityUtil.startActivity(AboutActivity.this, UserProtocolActivity.class, bundle);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed so that leaving always goes through onConfirm and ActivityUtil.finishActivity
        // instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

}
