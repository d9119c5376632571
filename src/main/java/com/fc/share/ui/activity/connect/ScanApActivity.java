/*
 * Scans for hotspots through FindApManager and shows what it finds in one of two ways. Nine or
 * fewer results are placed around a radar by ReceiverLayoutManager; more than nine go into a
 * ListView through ApListAdapter. Both paths end in connectAp, which stops scanning and starts
 * ConnectActivity with request code 2. A separate path opens ConnectIosFriend with code 1 after
 * permission checks. An OK result finishes the screen through onConfirm. A scan failure, or a
 * failed connect, switches to a "not found" state with a rescan button and a blinking help icon.
 */
package com.fc.share.ui.activity.connect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.accesspoint.FindApManager;
import com.fc.share.accesspoint.FindListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewRadar;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class ScanApActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleBar;
    private TextView connectFriendText;
    private RelativeLayout helpLayout;
    private RelativeLayout connectIosLayout;
    private ImageView helpImage;

    private CircularImageView reScanImage;
    private TextView reScanText;

    private List<ScanResult> scanResults;

    private RelativeLayout radarLayout;
    private ViewRadar radar;

    private ApListAdapter apAdapter;
    private ListView apListView;

    private ReceiverLayoutManager apPlacer;
    private RelativeLayout apListLayout;

    private boolean helpAnimRunning;
    private Animation helpAnimIn;
    private Animation helpAnimOut;

    /**
     * Resets AppState.selectedRecord to a new record of type 1 each time the views are built.
     */
    private void initViews18() {
        AppState.selectedRecord = new tagRecordList.RecordItem();
        AppState.selectedRecord.type = 1;

        titleBar = (ViewTitle) findViewById(R.id.viewTitle);
        titleBar.setTitleText(this, "");
        apListView = (ListView) findViewById(R.id.apListView);
        apAdapter = new ApListAdapter(this);
        apListView.setAdapter(apAdapter);
        // The list stays hidden until a scan returns more than nine results.
        apListView.setVisibility(View.GONE);

        helpLayout = (RelativeLayout) findViewById(R.id.helpRL);
        helpImage = (ImageView) findViewById(R.id.help);
        helpImage.setAlpha(0.2f);
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtil.startActivity(ScanApActivity.this, HelpActivity.class,
                        null);
            }
        });

        initAnimations();

        connectFriendText = (TextView) findViewById(R.id.connecteFriend);
        radarLayout = (RelativeLayout) findViewById(R.id.rl);
        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) radarLayout.getLayoutParams();
        // The radar area is screenWidth minus 20dp. For example, screenWidth 720 at density 2 gives
        // 720 - 40 = 680px. The same height is handed to the radar below, so both stay in step.
        rlLayoutParams.height = AppState.screenWidth - ShareUtil.dpToPx(getApplicationContext(), 20.0F);
        radarLayout.setLayoutParams(rlLayoutParams);

        radar = (ViewRadar) findViewById(R.id.radar);

        radar.startScan(rlLayoutParams.height);

        reScanImage = (CircularImageView) findViewById(R.id.reScanImage);
        reScanText = (TextView) findViewById(R.id.reScanTv);
        // 重新扫描
        reScanImage.setVisibility(View.INVISIBLE);
        reScanText.setVisibility(View.INVISIBLE);
        reScanImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reScan();
            }
        });
        connectIosLayout = (RelativeLayout) findViewById(R.id.connecteIos);
        connectIosLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkPermissionAndConnectIos();
            }
        });
        apListLayout = (RelativeLayout) findViewById(R.id.apList);
        // Built before startScan because scan callbacks go to updateApList, which uses both
        // apPlacer and apAdapter.
        apPlacer = new ReceiverLayoutManager(this, apListLayout);
        // 开始扫描
        startScan();
    }

    /**
     * Checks the required Android permissions before launching the iOS hotspot
     * configuration flow. The requirements differ between API 26 and
     * earlier versions, hence the version specific blocks below.
     */
    private void checkPermissionAndConnectIos() {
        // Each failed check returns without opening the iOS flow. The flow only continues when the
        // user taps again, or through onRequestPermissionsResult on a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!PermissionHelper.hasPermission(this, 4)) {
                PermissionHelper.showGoToSettingsDialog(this,
                        Manifest.permission.WRITE_SETTINGS,
                        4,
                        false,
                        null);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!PermissionHelper.hasPermission(this, 2)) {
                PermissionHelper.requestPermission(this, 2);
                return;
            }

            if (!PermissionHelper.isLocationEnabled(getApplicationContext())) {
                PermissionHelper.showLocationSettingsDialog(this,
                        getResources().getString(R.string.permissions_open_location_service_create));
                return;
            }
        }

        openConnectIos();
    }

    /**
     * Opens the activity responsible for building the iOS hotspot connection.
     */
    private void openConnectIos() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "scanAp");
        // Request code 1 is handled in onActivityResult.
        ActivityUtil.startActivityForResult(this, ConnectIosFriend.class, 1, bundle);
    }

    private void reScan() {
        // Undoes the UI changes made by onScanFailed, then starts a fresh find.
        radar.setVisibility(View.VISIBLE);
        radar.resumeScan();
        connectFriendText.setText(R.string.connect_choice_friend);
        reScanText.setVisibility(View.INVISIBLE);
        reScanImage.setVisibility(View.INVISIBLE);
        resetHelpAnim();
        startScan();
    }

    /**
     * 开始扫描
     */
    private void startScan() {
        // onApsFound replaces the scanResults reference and redraws. onFindFailed switches to the
        // not-found state.
        FindApManager.getInstance().find(new FindListener() {

            @Override
            public void onFindFailed(int statusCode) {
                Logger.logError("tag", "callback findFaile");
                onScanFailed();
            }

            @Override
            public void onApsFound(List<ScanResult> newScanResults) {
                scanResults = newScanResults;
                updateApList();
            }
        }, 15000L);
    }

    @Override
    public void onConfirm() {
        // Stops the finder and radar before finishing, so no later callbacks touch views of a
        // finished screen.
        FindApManager.getInstance().stopFind();
        radar.stopScan();
        ActivityUtil.finishActivity(this);
    }

    /**
     * 连接AP
     */
    public void connectAp(String headKey, String nick, String ssid, String pwd) {
        // Stopping the finder first keeps new results from repainting the screen while connecting.
        // The bundle keys are what the connect screen receives.
        FindApManager.getInstance().stopFind();
        radar.stopScan();
        apPlacer.clearItems();

        Bundle bundle = new Bundle();
        bundle.putString("headName", headKey);
        bundle.putString("nick", nick);
        bundle.putString("ssid", ssid);
        bundle.putString("pwd", pwd);
        ActivityUtil.startActivityForResult(this, ConnectActivity.class, 2, bundle);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_scanap);
        initViews18();
    }

    /**
     * 未找到热点或连接失败 UI重置
     */
    public void onScanFailed() {
        Logger.logError("tag", "notFinadAp");
        radar.stopScan();
        radar.setVisibility(View.INVISIBLE);
        connectFriendText.setText(R.string.connect_notfind_ap);
        reScanImage.setVisibility(View.VISIBLE);
        reScanText.setVisibility(View.VISIBLE);
        reScanImage.setImageResource(R.drawable.icon_rep);
        startHelpAnim();
        // Also called when ConnectActivity returns without RESULT_OK, which clears any placed
        // items.
        apPlacer.clearItems();
    }

    /**
     * 刷新扫描到的热点
     */
    public void updateApList() {

        // The threshold of 9 matches the nine radar slots. With 10 results the list appears and
        // the radar stops. A later scan with 5 switches back and resumes the radar. The visibility
        // checks make each switch run once per transition.
        if (scanResults != null && scanResults.size() > 9) {
            if (apListView.getVisibility() == View.GONE) {
                apListView.setVisibility(View.VISIBLE);
                connectFriendText.setVisibility(View.INVISIBLE);
                radarLayout.setVisibility(View.INVISIBLE);
                radar.stopScan();
            }
            apAdapter.setScanResults(scanResults);
        } else {
            if (apListView.getVisibility() == View.VISIBLE) {
                apListView.setVisibility(View.GONE);
                connectFriendText.setVisibility(View.VISIBLE);
                radarLayout.setVisibility(View.VISIBLE);
                radar.resumeScan();
            }
            apPlacer.refresh(scanResults);
        }

    }

    /**
     * Resets the help animation state.
     */
    public void resetHelpAnim() {
        helpImage.setAlpha(0.2f);
        // With the flag false, the chained listeners stop restarting each other; clearAnimation
        // ends the current run.
        helpAnimRunning = false;
        helpImage.clearAnimation();
    }

    /**
     * Initialises the animations used by the help shortcut button.
     */
    public void initAnimations() {
        helpAnimIn = AnimationUtils.loadAnimation(this,
                R.anim.help_alpha_in);
        helpAnimOut = AnimationUtils.loadAnimation(this,
                R.anim.help_alpha_out);

        // The in and out animations start each other on end while helpAnimRunning is true, which
        // makes the blink loop.
        helpAnimOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (helpAnimRunning) {
                    helpImage.startAnimation(helpAnimIn);
                }
            }
        });

        helpAnimIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (helpAnimRunning) {
                    helpImage.startAnimation(helpAnimOut);
                }

            }
        });
    }

    /**
     * Starts the help button blinking animation.
     */
    public void startHelpAnim() {
        helpAnimRunning = true;
        helpImage.startAnimation(helpAnimIn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 接收返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            // 连接 友苹
            if (resultCode == RESULT_OK) {
                onConfirm();
            } else {
                // A non-OK return from the iOS flow restores type 1, the value set when the views
                // were built.
                AppState.selectedRecord.type = 1;
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                onConfirm();
            } else {
                onScanFailed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through onConfirm, so the scan and radar stop before the
        // screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant for request code 110 opens the iOS flow directly. A denial or empty result shows
        // the rationale for fine location.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openConnectIos();
            } else {
                PermissionHelper.requestPermissionWithRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        2,
                        false,
                        null);
            }
        }
    }
}
