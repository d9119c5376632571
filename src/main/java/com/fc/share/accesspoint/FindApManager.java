/*
 * Scans for nearby share hotspots and joins one through the platform WifiManager, reporting to a
 * FindListener and a ConnectListener. find() starts a loop driven by broadcasts: scheduleScan()
 * calls startScan(), the scan-results broadcast reaches onScanResults(), and that method filters
 * the list, reports it and calls scheduleScan() again. The loop ends when no match has arrived
 * within the timeout, Wi-Fi turns off, or stopFind() clears the scanning flag. connect() drops any
 * saved profile with the same SSID, registers a second receiver for network and supplicant state,
 * then adds and enables an open or WPA profile. The single shared instance keeps both listeners,
 * both registration flags and the timing fields between calls, so each receiver is registered once
 * and is released with stopFind() or stopConnectReceiver().
 */
package com.fc.share.accesspoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class FindApManager {
    /**
     * True from find() until a timeout, a Wi-Fi disable or stopFind(). onScanResults() and
     * scheduleScan() do nothing while it is false, which is what ends the scan loop.
     */
    private boolean scanning;
    /**
     * Longest gap allowed without a matching hotspot before the search fails. find() overwrites
     * this 10000 ms default.
     */
    private long timeoutMillis = 10000;
    /**
     * Time the scan receiver was last registered, used to ignore the Wi-Fi disabled broadcast that
     * arrives right after registering.
     */
    private long registerTime;
    private Context context;
    /**
     * These flags guard the register and unregister pairs, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private boolean scanReceiverRegistered;
    private boolean connectReceiverRegistered;
    private FindListener listener;
    private ConnectListener connectListener;
    /**
     * Start of the current timeout window, reset by find() and by each scan batch that contains at
     * least one match.
     */
    private long lastResultTime;
    private static FindApManager instance;

    /**
     * Holds the application context, so the long-lived singleton keeps no Activity alive.
     */
    private FindApManager() {
        context = FcShareApp.getInstance().getApplicationContext();
    }

    /**
     * Handles Wi-Fi on/off changes and finished scans while beginFind() has it registered; the
     * scan branch is what keeps the scan loop running.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.logError("FindApManager", "wifiReceiver onReceive() action=" + intent.getAction());
            // 这个监听wifi的打开与关闭，与wifi的连接无关
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
                int preState = bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
                Logger.logError("FindApManager", "wifiState----" + wifiState + ",preState==" + preState);
                onWifiStateChanged(wifiState, preState);
            }
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Reads the scan list through the context passed to the receiver, not through the
                // field.
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifiManager.getScanResults();
                onScanResults(results);
            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 这个监听wifi的连接状态即是否连上了一个有效无线路由
            Logger.logError("FindApManager", "connectReceiver onReceive() action==" + intent.getAction());
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState state = parcelableExtra.getDetailedState();
                Logger.logError("tag", "NetworkInfo.DetailedState :" + state.name());
                // Fires on any change to CONNECTED, and reports whichever network is current; the
                // SSID is not checked against the one passed to connect().
                if (state == NetworkInfo.DetailedState.CONNECTED && null != connectListener) {
                    connectListener.onConnected(getCurrentSsid());
                }
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Logger.logError("FindApManager", "SupplicantState==" + state.toString());
                switch (state) {
                    case DISCONNECTED:
                        break;
                    default:// 密码错误时，连接不上，state不会等于DISCONNECTED
                        // The default 0 is used when the extra is absent and never equals
                        // ERROR_AUTHENTICATING, so only an explicit authentication error reaches
                        // onPasswordError().
                        int extraSupplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                        Logger.logError("FindApManager", "pwd error code==" + extraSupplicantError);
                        if (extraSupplicantError == WifiManager.ERROR_AUTHENTICATING) {
                            Logger.logError("FindApManager", "pwd error:ERROR_AUTHENTICATING");
                            if (null != connectListener) {
                                connectListener.onPasswordError();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Builds a WPA-PSK profile that accepts TKIP or CCMP over both the WPA and RSN protocols, so
     * both WPA and WPA2 hotspots match. SSID and key are wrapped in double quotes, the form
     * WifiConfiguration uses for plain-text values.
     */
    private WifiConfiguration createWpaConfig(String targetSsid, String targetPwd) {
        WifiConfiguration wifiCg = new WifiConfiguration();
        // Clearing every BitSet first leaves only the bits set below.
        wifiCg.allowedAuthAlgorithms.clear();
        wifiCg.allowedGroupCiphers.clear();
        wifiCg.allowedKeyManagement.clear();
        wifiCg.allowedPairwiseCiphers.clear();
        wifiCg.allowedProtocols.clear();
        wifiCg.hiddenSSID = true;
        wifiCg.SSID = "\"" + targetSsid + "\"";
        wifiCg.preSharedKey = "\"" + targetPwd + "\"";
        wifiCg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiCg.status = WifiConfiguration.Status.ENABLED;
        wifiCg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiCg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiCg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiCg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiCg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiCg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        return wifiCg;
    }

    /**
     * Creates the single instance on the first call; every later caller shares its listeners,
     * flags and timers.
     */
    public static FindApManager getInstance() {
        if (null == instance) {
            instance = new FindApManager();
        }
        return instance;
    }

    private void onWifiStateChanged(int wifiState, int preState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                Logger.logError("FindApManager", "wifiStateChanged----WIFI_STATE_DISABLING");
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                Logger.logError("FindApManager", "wifiStateChanged----WIFI_STATE_DISABLED");
                // Milliseconds since the scan receiver was registered. For example, a disable 300
                // ms after registering is ignored, while a DISABLING-to-DISABLED change 5 s later
                // fails the search with code -1.
                long time = System.currentTimeMillis() - registerTime;
                Logger.logError("FindApManager", "wifiStateChanged time==" + System.currentTimeMillis());
                if (time > 1000 && preState == WifiManager.WIFI_STATE_DISABLING) {
                    // 第一次注册广播时候，系统会广播一次wifi禁用消息，这里做了处理
                    // wifi从可用变成不可用说明连接错误，则回调错误信息
                    scanning = false;
                    if (null != listener) {
                        Logger.logError("FindApManager", "findFaile");
                        scanning = false;
                        listener.onFindFailed(-1);
                    }
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                Logger.logError("FindApManager", "wifiStateChanged----WIFI_STATE_ENABLING");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                Logger.logError("FindApManager", "wifiStateChanged----WIFI_STATE_ENABLED");
                break;
        }
    }

    /**
     * Registers only when not already registered, so a repeated find() does not reset
     * registerTime; the first startScan() is then issued through scheduleScan().
     */
    private void beginFind(FindListener findListener) {
        listener = findListener;
        if (!scanReceiverRegistered) {
            scanReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerTime = System.currentTimeMillis();
            Logger.logError("FindApManager", "registerTime==" + registerTime);
            context.registerReceiver(wifiReceiver, intentFilter);
        }
        scheduleScan();
    }

    /**
     * Removes every saved profile whose quoted SSID equals the target, so the profile that
     * connect() adds next carries the current password.
     */
    private void removeExistingConfig(String SSID) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 优先删除历史配置过的。
        List<WifiConfiguration> configuredNetWorks = wm.getConfiguredNetworks();
        // getConfiguredNetworks() can return null, for example while Wi-Fi is off; in that case
        // nothing is removed.
        if (configuredNetWorks == null) {
            return;
        }
        for (WifiConfiguration existingConfig : configuredNetWorks) {
            Logger.logError("FindApManager", "existingConfig.SSID===" + existingConfig.SSID);
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                wm.disableNetwork(existingConfig.networkId);
                wm.removeNetwork(existingConfig.networkId);
                Logger.logError("FindApManager", "删除成功");
            }
        }
        // Saves the removals; this runs even when nothing matched.
        wm.saveConfiguration();
    }

    /**
     * Keeps an SSID if it starts with K, contains '-', and ShareUtil.decodeName() of the text
     * after the first '-' is non-empty, or if it starts with AndroidShare. For example,
     * AndroidShare_1 is kept and Home is dropped.
     */
    private void onScanResults(List<ScanResult> results) {
        // A scan broadcast that arrives after stopFind() or a timeout is dropped without
        // restarting the loop.
        if (!scanning) {
            return;
        }
        List<ScanResult> resultList = new ArrayList<ScanResult>();
        // A null list from getScanResults() is treated as empty.
        int size = results != null ? results.size() : 0;
        Logger.logError("FindApManager", "本次共扫描到热点 " + size + "个");
        for (int i = 0; i < size; i++) {
            ScanResult scanResult = results.get(i);
            Logger.logError("FindApManager", "热点：" + scanResult.SSID + ",capabilities：" + scanResult.capabilities);
            if (scanResult.SSID.startsWith("K") && scanResult.SSID.indexOf("-") != -1) {
                String pwd = ShareUtil.decodeName(scanResult.SSID.substring(scanResult.SSID.indexOf("-") + 1));
                if (TextUtils.isEmpty(pwd)) {
                    continue;
                }
            } else if (!scanResult.SSID.startsWith("AndroidShare")) {
                continue;
            }
            Logger.logError("FindApManager", "符合要求热点：" + scanResult.SSID);
            resultList.add(scanResult);
        }
        Logger.logError("FindApManager", "resultList.size()===" + resultList.size());
        // Only a batch with a match extends the timeout window; an empty batch is still passed to
        // onApsFound() below.
        if(resultList.size()>0){
            lastResultTime = System.currentTimeMillis();
        }
        if (null != listener) {
            listener.onApsFound(resultList);
        }
        // Re-arms the loop, since the next startScan() produces the next scan broadcast.
        scheduleScan();
    }

    /**
     * Adds the profile and, if addNetwork() returns a non-negative id, enables it with
     * disableOthers true so the device switches to it. connect() ignores the returned boolean, so
     * failures show up only through the connect receiver.
     */
    private boolean connectNetwork(WifiConfiguration config) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wcgID = wifiManager.addNetwork(config);
        Logger.logError("FindApManager", "connecte ap wcgID=====" + wcgID);
        if (wcgID < 0)
            return false;
        return wifiManager.enableNetwork(wcgID, true);
    }

    private WifiConfiguration createOpenConfig(String targetSsid) {
        WifiConfiguration wifiCg = new WifiConfiguration();
        wifiCg.allowedAuthAlgorithms.clear();
        wifiCg.allowedGroupCiphers.clear();
        wifiCg.allowedKeyManagement.clear();
        wifiCg.allowedPairwiseCiphers.clear();
        wifiCg.allowedProtocols.clear();
        wifiCg.SSID = "\"" + targetSsid + "\"";
        wifiCg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifiCg;
    }

    /**
     * Strips the quotes the platform puts around SSIDs, so "AndroidShare_1" becomes
     * AndroidShare_1; returns an empty string when there is no WifiManager.
     */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (null != wifiManager) {
            WifiInfo info = wifiManager.getConnectionInfo();
            Logger.logError("tag", "connectReceiver ssid==" + info.getSSID());
            ssid = info.getSSID().replaceAll("\"", "");
        }
        return ssid;
    }

    private void scheduleScan() {
        if (!scanning) {
            return;
        }

        final long currentMillis = System.currentTimeMillis();
        // Example with a 10000 ms timeout: find() runs at t=0 and batches with no match arrive at
        // 4 s and 11 s. At 11 s the gap of 11000 exceeds 10000, so onFindFailed(0) is called and
        // scanning stops. A match at 4 s would have moved the window and kept the search going.
        if ((currentMillis - lastResultTime) > timeoutMillis) {
            if (null != listener) {
                Logger.logError("FindApManager", "findFaile");
                scanning = false;
                listener.onFindFailed(0);
            }
        } else {
            Logger.logError("FindApManager", "开始扫描");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.startScan();
        }
    }

    /**
     * Sets the timeout window to now before registering, so the first gap is measured from this
     * call; millisec replaces the stored timeout for this search and later ones.
     */
    public void find(FindListener findListener, long millisec) {
        timeoutMillis = millisec;
        scanning = true;
        lastResultTime = System.currentTimeMillis();
        beginFind(findListener);
    }

    /**
     * The old profile is removed before the new one is added, and the receiver is registered
     * before enableNetwork() so early state broadcasts are not missed. An empty or null password
     * selects an open profile; anything else selects WPA-PSK.
     */
    public void connect(String targetSsid, String targetPwd, ConnectListener linstener) {
        connectListener = linstener;
        removeExistingConfig(targetSsid);
        if (!connectReceiverRegistered) {
            connectReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            context.registerReceiver(connectReceiver, intentFilter);
        }
        WifiConfiguration configuration;
        if (TextUtils.isEmpty(targetPwd)) {
            configuration = createOpenConfig(targetSsid);
        } else {
            configuration = createWpaConfig(targetSsid, targetPwd);
        }
        connectNetwork(configuration);
    }

    /**
     * Clearing scanning first turns any already queued scan broadcast into a no-op; the listener
     * field keeps its last value.
     */
    public void stopFind() {
        scanning = false;
        if (scanReceiverRegistered) {
            scanReceiverRegistered = false;
            context.unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Releases the connection receiver; the next connect() call registers it again.
     */
    public void stopConnectReceiver() {
        if (connectReceiverRegistered) {
            connectReceiverRegistered = false;
            context.unregisterReceiver(connectReceiver);
        }
    }
}
