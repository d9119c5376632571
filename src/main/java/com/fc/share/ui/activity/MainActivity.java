package com.fc.share.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.connect.ScanApActivity;
import com.fc.share.ui.view.ViewMainContent;
import com.fc.share.ui.view.ViewMainNavigation;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.UpdateManager;
import com.feiniaokc.fc.R;

/**
 * Home screen: a drawer holding the home body (ViewMainContent) and the menu (ViewMainNavigation).
 * mainHandler takes the box screens' progress while those screens are stopped.
 */
public class MainActivity extends BaseActivity {
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	private DrawerLayout drawer;
	private ViewMainContent content;
	private ViewMainNavigation navigation;

	@Override
	protected void initViews() {
		// Screen width, height and status bar height, kept under the keys LoginManager saves.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		AppState.screenWidth = metrics.widthPixels;
		AppState.screenHeight = metrics.heightPixels;
		int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		AppState.statusHeight = statusId > 0 ? getResources().getDimensionPixelSize(statusId) : 0;
		SettingsStore.getInstance().putInt("screenWidth", AppState.screenWidth);
		SettingsStore.getInstance().putInt("screenHeight", AppState.screenHeight);
		SettingsStore.getInstance().putInt("statusHeight", AppState.statusHeight);

		setContentView(R.layout.aty_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		content = (ViewMainContent) findViewById(R.id.content);
		navigation = (ViewMainNavigation) findViewById(R.id.navigation);
		content.setData(this);
		navigation.setData(this);
		// An update that the login brought is offered here: forced (check 1) or ignorable (check 2).
		if (AppState.loginInfo != null && AppState.loginInfo.updateInfo != null) {
			new UpdateManager(this).checkUpdate(AppState.loginInfo.updateInfo,
					AppState.loginInfo.updateInfo.updateType == 0 ? 1 : 2);
		}
	}

	public void toggleDrawer() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			drawer.openDrawer(GravityCompat.START);
		}
	}

	/**
	 * Receiving scans for hotspots, which needs the location permission (request 120, the
	 * receiving side's text) and, from API 26, the location service.
	 */
	public void onScanApClick() {
		if (!PermissionHelper.hasPermission(this, 2)) {
			PermissionHelper.requestPermissionWithCode(this, 2, 120);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PermissionHelper.isLocationEnabled(getApplicationContext())) {
			PermissionHelper.showLocationSettingsDialog(this,
					getResources().getString(R.string.permissions_access_fine_location_receive));
			return;
		}
		ActivityUtil.startActivity(this, ScanApActivity.class, null);
	}

	/**
	 * The iPhone connection creates a hotspot: below API 26 it needs the write-settings grant, from
	 * 26 the location permission and the location service.
	 */
	public void onConnectIosClick() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (!PermissionHelper.hasPermission(this, 4)) {
				PermissionHelper.showGoToSettingsDialog(this, Manifest.permission.WRITE_SETTINGS, 4, false, null);
				return;
			}
		} else {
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
		content.connectIos();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == 120 || requestCode == 110) {
			if (granted) {
				if (requestCode == 120) {
					onScanApClick();
				} else {
					onConnectIosClick();
				}
			} else {
				PermissionHelper.requestPermissionWithRationale(this, Manifest.permission.ACCESS_FINE_LOCATION, 2,
						false, null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AccountActivity (request 2) changed the nick or the head.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			navigation.refresh();
			content.updateHead();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		content.updateTransferInfo();
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
}
