/*
 * Application entry point that keeps a static reference to itself and applies a ConfigBuilder
 * setup on creation. A separate initAdSdk() call initialises GDTAdSdk with an ID pair chosen by
 * package name, records the matching position ID in adPosId, then starts analytics.
 */
package com.fc.share;

import android.app.Application;

import com.lib.config.core.ConfigBuilder;
import com.fc.share.data.AppState;
import com.fc.share.util.ShareUtil;
import com.qq.e.comm.managers.GDTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class FcShareApp extends Application {
	public String adPosId = null;
	private static FcShareApp instance;

	/**
	 * Returns null until onCreate() has run.
	 */
	public static FcShareApp getInstance() {
		return instance;
	}

	private void initAnalytics() {
		String umChannel = ShareUtil.getMetaData(this, "UMENG_CHANNEL");
		ShareUtil.getMetaData(this, "UMENG_APPKEY");
		// Drops the first four characters of the UMENG_CHANNEL meta-data, so that value must be
		// non-null and at least four characters long.
		AppState.channel = umChannel.substring(4);
		UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

	}

	public void initAdSdk() {
		if (getPackageName().equals("com.feiniaokc.fc.yyb")) {
			GDTAdSdk.init(this, "GDT_APP_ID_YYB");
			adPosId = "GDT_POS_ID_YYB";
		} else {
			GDTAdSdk.init(this, "GDT_APP_ID");
			adPosId = "GDT_POS_ID";
		}
		initAnalytics();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ConfigBuilder.create().setEnabled(false).setMode(0).setShowDetails(false).apply();
		instance = this;
	}
}
