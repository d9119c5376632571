/*
 * Restores session data kept in SettingsStore into the static AppState fields. loadClientInfo
 * reads the stored client-info JSON, the user identity and the screen metrics. login first
 * persists the current screen metrics, then reloads the user id, nickname and token and calls back
 * synchronously; no network step is involved.
 */
package com.fc.share.util;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.net.protocol.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private BaseActivity activity;
    private int loginType;

    private LoginCallback loginCallback;

    public LoginManager(BaseActivity activity, int loginType) {
        this.activity = activity;
        this.loginType = loginType;
    }

    /**
     * With no stored clientInfo, the empty string fails to parse and AppState.clientInfo keeps its
     * previous value. The remaining fields still load.
     */
    public static void loadClientInfo() {
        Logger.logDebug("tag", " getLoginInfoFromNative()");
        AppState.running = false;
        String info = SettingsStore.getInstance().getString("clientInfo", "");
        Logger.logDebug("tag", "client data==" + info);
        try {
            JSONObject jsonObject = new JSONObject(info);
            AppState.clientInfo = JsonUtils.fromJson(jsonObject, ModelClientInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppState.userId = SettingsStore.getInstance().getString("userId", "");
        AppState.userNick = SettingsStore.getInstance().getString("userNick", "");
        AppState.token = SettingsStore.getInstance().getString("token", "");
        AppState.screenWidth = SettingsStore.getInstance().getInt("screenWidth", 0);
        AppState.screenHeight = SettingsStore.getInstance().getInt("screenHeight", 0);
        AppState.statusHeight = SettingsStore.getInstance().getInt("statusHeight", 0);
    }

    /**
     * The metrics are written from AppState before anything is reread, and the callback runs last,
     * on the caller's thread.
     */
    private void saveAndLogin() {
        AppState.running = false;
        SettingsStore.getInstance().putInt("screenWidth", AppState.screenWidth);
        SettingsStore.getInstance().putInt("screenHeight", AppState.screenHeight);
        SettingsStore.getInstance().putInt("statusHeight", AppState.statusHeight);
        AppState.userId = SettingsStore.getInstance().getString("userId", "");
        AppState.userNick = SettingsStore.getInstance().getString("userNick", "");
        AppState.token = SettingsStore.getInstance().getString("token", "");
        loginCallback.onLoginFinished();
    }

    /**
     * Stores the callback first because saveAndLogin invokes it straight away.
     */
    public void login(int loginType, LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        saveAndLogin();
        Logger.logError("tag", "Logining");
    }
}
