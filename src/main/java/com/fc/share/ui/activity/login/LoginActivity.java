/*
 * Launch screen that waits for a protocol agreement and then runs a splash, login and hand-off to
 * MainActivity. onCreate arms the protocol dialog and onResume shows it. onAgreed starts the ad
 * SDK and, after 500 ms, startSplash, which shows the logo, registers a battery receiver and has a
 * timer post message 1 one second later. handleMessage sets storage paths, unregisters the
 * receiver and runs LoginManager. Its callback calls enterMain, which fills AppState.clientInfo,
 * saves it as JSON and opens MainActivity after the welcome delay.
 */
package com.fc.share.ui.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fc.share.FcShareApp;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.permission.ProtocolDialog;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.AdManager;
import com.fc.share.util.DeviceInfo;
import com.fc.share.util.LoginCallback;
import com.fc.share.util.LoginManager;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.SplashUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements Handler.Callback, ProtocolDialog.AgreeListener {

	/**
	 * Created with the activity on the main thread, so the timer's message 1 reaches handleMessage
	 * there.
	 */
	private Handler handler = new Handler(this);
	private ImageView logo;
	/* 标记是否是模拟器 */
	private boolean isEmulator;
	/* 标记接收器是否被注册 */
	private boolean receiverRegistered;
	private LoginManager progressLoader;
	/**
	 * Battery percentage from the latest battery broadcast, or -1 if none arrived before login;
	 * passed to LoginManager.login.
	 */
	private int batteryLevel = -1;
	private boolean pendingConnect;

	/**
	 * Fills AppState.clientInfo from settings and saves any default it chose. The nick falls back
	 * to AppState.userNick and then the device model. The head falls back to a default based on
	 * login state, and a custom head whose file fails to decode is reset to the default.
	 * AppState.loginInfo is read only when validateUpdate is true.
	 */
	private void prepareClientInfo(boolean validateUpdate) {
		String nick = SettingsStore.getInstance().getString("nick", "");
		if (TextUtils.isEmpty(nick)) {
			if (!TextUtils.isEmpty(AppState.userNick)) {
				nick = AppState.userNick;
			} else {
				nick = Build.MODEL;
			}

			if (validateUpdate && AppState.loginInfo.status == 2) {
				SettingsStore.getInstance().putBoolean("nickChange", true);
			}
			SettingsStore.getInstance().putString("nick", nick);
		}
		String head = SettingsStore.getInstance().getString("head", "");
		if (TextUtils.isEmpty(head)) {
			// For example, loginState 3 gives getHeadName(2); a loginState of 0 or less gives
			// getHeadName(0).
			head = AppState.loginState > 0 ? ShareUtil.getHeadName(AppState.loginState - 1) : ShareUtil
					.getHeadName(0);
			if (validateUpdate && AppState.loginInfo.status == 2) {
				SettingsStore.getInstance().putBoolean("headChange", true);
			}
			SettingsStore.getInstance().putString("head", head);
		} else if (ShareUtil.isCustomHead(head)) {
			Bitmap headBitmap = ShareUtil.decodeSampledBitmap(ShareUtil.getSdcardPath() + "/"
					+ ShareUtil.getHeadFileName(head), 0, 0);
			if (headBitmap == null) {
				head = ShareUtil.getHeadName(0);
				SettingsStore.getInstance().putString("head", head);
			}
		}
		AppState.clientInfo = new ModelClientInfo();
		AppState.clientInfo.nick = nick;
		AppState.clientInfo.protocol = 1;
		AppState.clientInfo.headName = head;
		AppState.clientInfo.clientId = TextUtils.isEmpty(AppState.userId) ? DeviceInfo
				.getDeviceId(getApplicationContext()) : AppState.userId;
		AppState.clientInfo.platform = 1;
		AppState.clientInfo.isHost = 1;
		// Must come after clientInfo is created, because checkAppVersion writes into it.
		checkAppVersion();
	}
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				/* 当前电压 */
				int current = intent.getIntExtra("voltage", 0);
				/* 当前温度 */
				int temperature = intent.getIntExtra("temperature", 0);
				/* 电池剩余百分比 */
				int cap = intent.getIntExtra("level", 0);
				int max = intent.getIntExtra("scale", 100);
				// For example, level 45 on a scale of 50 gives 90.
				batteryLevel = (cap * 100) / max;
				Logger.logError("tag", "BatteryV===" + current + ",BatteryT==" + temperature);
				if (current == 0 && temperature < 5) {
					isEmulator = true;
				}
			}

		}
	};

	private void startSplash() {

		logo = (ImageView) findViewById(R.id.bg);

		SplashUtil.showLogo(logo);

		// The task runs on the timer's own thread, so it only checks for an emulator and posts to
		// the handler, leaving view and storage work to the main thread.
		Timer timer = new Timer();

		timer.schedule(new TimerTask() {

			public void run() {

				checkEmulator();

				handler.sendEmptyMessage(1);
			}
		}, 1000);
		// 注册电池状态接收器
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Tracked so the receiver is unregistered once only; Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		receiverRegistered = true;
	}

	private void showExitDialog() {
		DialogController controller = new DialogController(this);
		DialogCallback callback = new DialogCallback() {

			@Override
			public void onConfirm() {

				unregisterReceiver(batteryReceiver);
				ActivityUtil.finishAllActivities(LoginActivity.this);
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void onCancel() {
				super.onCancel();
				unregisterReceiver(batteryReceiver);
				ActivityUtil.finishAllActivities(LoginActivity.this);
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		};
		controller.show(2, callback);
		controller.showSimulatorWarning();
		controller.showDialog();
	}

	/**
	 * Chooses the download root from the first storage entry. A finished entry gives its target
	 * plus a fixed subfolder; otherwise the app's external files dir is used, or the target if
	 * that dir is null. A saved root is replaced only when its parent no longer exists. When no
	 * candidate exists, AppState.connected is set instead.
	 */
	private void initStoragePath() {
		SettingsStore.getInstance().putString("apPwd", "");
		String rootPath = SettingsStore.getInstance().getString("rootPath", "");
		Logger.logError("tag", "rootPath------>" + rootPath);
		String rootTemp = "";
		String pathTemp = "";
		List<TransferTask> availableStorageList = ShareUtil.getStorageList(getApplicationContext(),
				ShareUtil.getStorageRoots());
		if (availableStorageList != null && availableStorageList.size() > 0) {
			if (availableStorageList.get(0).finished) {
				rootTemp = availableStorageList.get(0).target + "/SkyDrop";
				pathTemp = availableStorageList.get(0).fileName + "/" + "SkyDrop";
			} else {
				File file = getExternalFilesDir("SkyDrop");
				if (file != null) {
					rootTemp = file.getPath();
				} else {
					rootTemp = availableStorageList.get(0).target + "/SkyDrop";
				}
				pathTemp = availableStorageList.get(0).fileName + "/" + "SkyDrop";
			}
		}

		if (TextUtils.isEmpty(rootPath)) {
			if (!TextUtils.isEmpty(rootTemp)) {
				SettingsStore.getInstance().putString("rootPath", rootTemp);
				SettingsStore.getInstance().putString("set_storage_showpath", pathTemp);
			} else {
				AppState.connected = true;
			}
		} else {
			File fp = new File(rootPath).getParentFile();
			if (!fp.exists()) {
				if (!TextUtils.isEmpty(rootTemp)) {
					SettingsStore.getInstance().putString("rootPath", rootTemp);
					SettingsStore.getInstance().putString("set_storage_showpath", pathTemp);
				} else {
					AppState.connected = true;
				}
			}
		}
	}

	/**
	 * Only ever sets isEmulator: for an SDK model name, or when the phone package is not
	 * installed.
	 */
	public void checkEmulator() {

		if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {
			isEmulator = true;
		}

		if (!ShareUtil.isAppInstalled(getApplicationContext(), "com.android.phone")) {
			isEmulator = true;
		}
	}

	@Override
	public void onAgreed(boolean isAgree) {
		// the ad SDK (and analytics) start only after the agreement; the gate's limits come with it
		FcShareApp.getInstance().initAdSdk();
		AdManager.getInstance().fetchConfig();
		// After 500 ms on the main thread; requestConnect here only clears pendingConnect.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				requestConnect();
				startSplash();
			}
		}, 500);
	}

	/**
	 * The login callback passes false. The client info is saved as JSON before MainActivity
	 * starts, and this activity finishes so it is not left behind.
	 */
	public void enterMain(boolean validateUpdate) {
		prepareClientInfo(validateUpdate);
		long delay = SplashUtil.getWelcomeDelay();
		Logger.logError("tag", "welcome delay time==" + delay);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				Gson g = new Gson();
				String str = g.toJson(AppState.clientInfo).toString();

				SettingsStore.getInstance().putString("clientInfo", str);
				ActivityUtil.startActivity(LoginActivity.this, MainActivity.class, null);
				finish();

			}
		}, delay);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.aty_login);
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Only message 1 is handled; returning false lets the Handler run its own handleMessage as
		// well.
		switch (msg.what) {

		case 1:
			AppState.networkAvailable = false;
			ShareUtil.initStorage(this);
			// Needs the logo laid out. A height of 0 leaves statusHeight equal to screenHeight.
			AppState.statusHeight = AppState.screenHeight - logo.getHeight();
			initStoragePath();
			isEmulator = false;
			// When finishing, the receiver is left for onDestroy, which checks the same flag.
			if (receiverRegistered && !isFinishing()) {
				unregisterReceiver(batteryReceiver);
				receiverRegistered = false;
			}

			progressLoader = new LoginManager(this, 1);
			progressLoader.login(batteryLevel, new LoginCallback() {

				@Override
				public void onLoginFinished() {
					enterMain(false);

				}
			});
			break;
		}
		return false;
	}

	/**
	 * Sets installVersion and picks the package to offer. Among APK files in the getSaveDir(2)
	 * directory whose names start with the fixed prefix, the highest versionCode built for this
	 * package wins. If that beats the installed version, it becomes the offered package and all
	 * other such files are deleted. Otherwise every such file is deleted and the installed APK is
	 * offered. For example, installed 20 with files 18 and 22 keeps 22.
	 */
	public void checkAppVersion() {
		String apkPathTemp = getApplicationInfo().sourceDir;
		int currentVersion = 0;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, currentVersion stays 0.
			e.printStackTrace();
		}
		AppState.clientInfo.installVersion = currentVersion;
		String dir = ShareUtil.getSaveDir(2);
		File apkDir = new File(dir);
		if (apkDir.exists()) {
			File[] files = apkDir.listFiles();
			if (files != null && files.length > 0) {
				List<File> oldApks = new ArrayList<File>();
				int newVersion = 0;
				String newApkPath = "";
				for (File file : files) {
					String fileName = file.getName();
					if (!file.isDirectory() && fileName.startsWith("skydrop") && fileName.endsWith(".apk")) {
						oldApks.add(file);
						PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 1);
						if (packageInfo != null && packageInfo.packageName.equals(getPackageName())) {
							if (packageInfo.versionCode > newVersion) {
								newVersion = packageInfo.versionCode;
								newApkPath = file.getAbsolutePath();
							}
						}
					}
				}
				if (newVersion > currentVersion) {
					AppState.clientInfo.versionCode = newVersion;
					AppState.clientInfo.appPath = newApkPath;
					for (File oldApk : oldApks) {
						if (!oldApk.getAbsolutePath().equals(newApkPath)) {
							oldApk.delete();
						}
					}
				} else {
					if (oldApks.size() > 0) {
						for (File oldApk : oldApks) {
							oldApk.delete();
						}
					}
					AppState.clientInfo.versionCode = currentVersion;
					AppState.clientInfo.appPath = apkPathTemp;
				}

			} else {
				AppState.clientInfo.versionCode = currentVersion;
				AppState.clientInfo.appPath = apkPathTemp;
			}
		} else {
			AppState.clientInfo.versionCode = currentVersion;
			AppState.clientInfo.appPath = apkPathTemp;
		}
	}

	public void requestConnect() {
		pendingConnect = false;
	}

	@Override
	protected void onDestroy() {
		// Skipped when handleMessage already unregistered the receiver.
		if (receiverRegistered) {
			unregisterReceiver(batteryReceiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppState.loggedIn = true;
		super.onCreate(savedInstanceState);
		// Arms the protocol dialog for the next onResume.
		pendingConnect = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before showing, so each request brings one dialog. onAgreed keeps the flag cleared
		// through requestConnect, so a later resume does not show the dialog again.
		if (pendingConnect) {
			pendingConnect = false;
			ProtocolDialog dialog = new ProtocolDialog(this, this);
			dialog.show(false);
		}
	}

}
