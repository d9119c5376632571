/*
 * Starts and stops a Wi‑Fi hotspot and reports progress to registered ShareListener objects. From
 * API 26 the work goes to LHSService, whose result comes back as a "local_hotspot_action"
 * broadcast to LocalHotspotReceiver. Below API 26 the WifiManager AP methods are called by
 * reflection, and WIFI_AP_STATE_CHANGED broadcasts pass through WifiApStateReceiver into
 * handleApState on one worker thread. The fields ssid, password, previousState and apConfig are
 * shared by startHotspot, the receivers and the worker threads. stopHotspot undoes startHotspot:
 * it drops the receivers, restores the saved AP configuration below API 26, and switches Wi‑Fi
 * back on.
 */
package com.fc.share.accesspoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiApManager {

    // 0: 尚未收到热点状态; 12: 正在开启; 13: 已开启
    private int previousState;

    /**
     * AP configuration read when a start below API 26 begins, so that stopHotspot can save it
     * back.
     */
    private WifiConfiguration apConfig;

    private static WifiApManager instance;

    /**
     * Hotspot credentials: set by startHotspot below API 26, or taken from the service's broadcast
     * from API 26 on; handleApState compares ssid with the SSID actually configured on the AP.
     */
    private String ssid, password;

    private WifiApStateReceiver wifiStateReceiver;
    private LocalHotspotReceiver localReceiver;

    private Context context;
    private final ExecutorService stateThread = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so the loops on worker threads iterate over a snapshot while listeners are
     * added or removed from other threads.
     */
    private List<ShareListener> listeners = new CopyOnWriteArrayList<>();

    private WifiApManager() {

        // The application context outlives any one screen, and the singleton keeps it for its
        // whole life.
        context = FcShareApp.getInstance().getApplicationContext();

    }


    private WifiConfiguration createConfiguration(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        // A null or empty password gives an open network; any other value gives WPA-PSK with the
        // password as key.
        boolean noPassword = TextUtils.isEmpty(password);
        //创建无线热点 SSID
        wifiConfig.SSID = ssid;

        if (!noPassword) {
            //WPA_PSK wifi加密
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.preSharedKey = password;
            Logger.logError("tag", "preSharedKey set");
        } else {
            // Open hotspot: no key management, the first WEP key slot is blanked, and transmit
            // index and priority are zero.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepKeys[0] = "";
            wifiConfig.priority = 0;
            wifiConfig.wepTxKeyIndex = 0;
        }

        return wifiConfig;
    }

    /**
     * Runs on its own thread because it reads the AP configuration by reflection, so listeners are
     * called off the main thread. One thread takes the states in the order they came, so ENABLED
     * always finds ENABLING's previousState. Only states for our SSID count.
     */
    private void handleApState(final int state) {
        stateThread.execute(new Runnable() {
            @Override
            public void run() {

                // If the configuration cannot be read, ssidNew stays empty and never matches a
                // non-empty ssid, so the event is not treated as ours.
                WifiConfiguration config = getApConfiguration();
                String ssidNew = "";
                if (config != null) {
                    ssidNew = config.SSID;
                } else {
                    ssidNew = "";
                }

                Logger.logError("tag", "state===" + state);
                // The values follow Android's AP states: 10 disabling, 11 disabled, 12 enabling,
                // 13 enabled.
                switch (state) {
                    case 12:

                        Logger.logError("tag", ssidNew + "--\u6b63\u5728\u5f00\u542f");

                        // Only an ENABLING for our SSID moves previousState to 12 and reports 1.
                        if (ssid.equals(ssidNew)) {
                            previousState = 12;
                            for (ShareListener listener : listeners) {
                                listener.onStateChanged(1);
                            }
                        }

                        break;
                    case 13:

                        Logger.logError("tag", ssidNew + "--\u5df2\u5f00\u542f");

                        if (ssid.equals(ssidNew)) {

                            // Reports 2 only when ENABLING was seen first; once previousState is
                            // 13, a repeated ENABLED reports nothing.
                            if (previousState == 12) {
                                previousState = 13;
                                for (ShareListener listener : listeners) {
                                    listener.onStateChanged(2);
                                }
                            }
                        } else {
                            // An AP that comes up under another SSID is reported as 4.
                            for (ShareListener listener : listeners) {
                                listener.onStateChanged(4);
                            }
                        }

                        break;

                    case 10:
                        Logger.logError("tag", ssidNew + "--\u6b63\u5728\u5173\u95ed");
                        break;
                    case 11:
                        Logger.logError("tag", ssidNew + "--\u5df2\u5173\u95ed");
                        Logger.logError("tag", "previous_wifi_state=" + previousState);

                        // A value of 0 means no ENABLING has been seen since the start, so this
                        // DISABLED comes from startHotspot switching off an AP that was already
                        // on. Trace on API 24 or lower: enableAp(false), then 10, then 11 here,
                        // enable with our config, then 12 reports 1, then 13 reports 2.
                        if (previousState == 0) {
                            if (Build.VERSION.SDK_INT <= 24) {
                                WifiConfiguration configuration = createConfiguration(instance.ssid, instance.password);
                                boolean res = hasWifiApProfile();
                                if (res) {
                                    applyApProfile(configuration);
                                }
                                boolean flag = enableAp(configuration, true);
                                Logger.logError("tag", "flag=" + flag);
                                if (!flag) {
                                    for (ShareListener listener : listeners) {
                                        listener.onStateChanged(4);
                                    }
                                }
                            }
                        } else {
                            // Our hotspot went off after it had been enabled, so 4 is reported.
                            if (ssid.equals(ssidNew) && previousState == 13) {
                                for (ShareListener listener : listeners) {
                                    listener.onStateChanged(4);
                                }
                            }
                        }


                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * 判断wifi热点是否开启
     */
    public boolean isApEnabled() {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // Any reflection failure, including a missing method, yields false.
            Method method = wifimanager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifimanager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean enableAp(WifiConfiguration config, boolean enable) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Returns the platform's result; false also when the call cannot be made by
            // reflection.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Created on first use; every later call returns the same object.
     */
    public static WifiApManager getInstance() {
        if (instance == null) {
            instance = new WifiApManager();
        }
        return instance;
    }

    /**
     * 获取热点配置
     */
    public WifiConfiguration getApConfiguration() {

        try {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Returns null on any reflection failure, which handleApState treats as an empty SSID
            // and stopHotspot treats as nothing to restore.
            Method method = wifimanager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifimanager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private boolean saveApConfiguration(WifiConfiguration configuration) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifimanager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);

            return (Boolean) method.invoke(wifimanager, configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void removeListener(ShareListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs on a new thread and disables, then removes, every saved network whose SSID matches
     * deviceName.
     */
    public void removeSavedNetwork(final String deviceName) {
        new Thread() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                if (existingConfigs == null) {
                    return;
                }
                for (WifiConfiguration existingConfig : existingConfigs) {
                    Logger.logError("tag", "existingConfig.SSID===" + existingConfig.SSID);

                    // Saved SSIDs carry quotes, so the name is wrapped to compare: deviceName abc
                    // matches the stored value "abc" including its quote marks.
                    if (existingConfig.SSID.equals("\"" + deviceName + "\"")) {
                        wifiManager.disableNetwork(existingConfig.networkId);
                        wifiManager.removeNetwork(existingConfig.networkId);
                    }

                }
            }
        }.start();
    }

    /**
     * From API 26 the service does the work and reports through LocalHotspotReceiver; below that
     * the worker thread starts the AP and handleApState reports the state changes.
     */
    public void startHotspot(String name, String psw, ShareListener listener) {

        // A listener is held once, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }


        if (Build.VERSION.SDK_INT >= 26) {


            // Registered once and kept until stopHotspot, so a repeated start reuses it.
            if (localReceiver == null) {
                localReceiver = new LocalHotspotReceiver();
                IntentFilter filter = new IntentFilter("local_hotspot_action");
                // Other apps cannot deliver this action: on API 33+ the receiver is not exported,
                // below that a sender must hold this app's own signature permission.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(localReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(localReceiver, filter, context.getPackageName() + ".permission.LOCAL_HOTSPOT", null);
                }
            }
            // Returns at once; the result arrives later through the broadcast.
            LHSService.startHotspot(context);

        } else {

            // Reset so that handleApState reads the next DISABLED as the end of the old AP and the
            // next ENABLING as ours.
            previousState = 0;
            ssid = name;
            password = psw;
            // Only the listener passed in gets the 0.
            listener.onStateChanged(0);
            if (wifiStateReceiver == null) {
                wifiStateReceiver = new WifiApStateReceiver();
                IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
                context.registerReceiver(wifiStateReceiver, filter);
            }

            new Thread() {
                @Override
                public void run() {
                    // Read before anything changes so that stopHotspot can save these settings
                    // back.
                    apConfig = getApConfiguration();

                    boolean flag = true;
                    if (isApEnabled()) {
                        // Only switches the AP off; turning it on with our configuration is left
                        // to handleApState when state 11 arrives.
                        flag = enableAp(apConfig, false);

                    } else {
                        WifiConfiguration configuration = createConfiguration(instance.ssid, instance.password);
                        // Whether WifiConfiguration declares mWifiApProfile chooses between
                        // profile handling and a plain enable or save.
                        boolean res = hasWifiApProfile();
                        if (res) {

                            // On API 25 the hotspot is not enabled here; listeners just get
                            // onStopped, which asks the user to switch it on by hand.
                            if (Build.VERSION.SDK_INT > 24) {
                                for (ShareListener listener : listeners) {
                                    listener.onStopped();
                                }
                            } else {
                                // Copies our SSID into the profile object before the AP is
                                // enabled.
                                applyApProfile(configuration);
                                flag = enableAp(configuration, true);
                            }


                        } else {


                            if (Build.VERSION.SDK_INT > 24) {
                                // On API 25 without the profile field, onStopped follows only if
                                // the configuration was saved.
                                flag = saveApConfiguration(configuration);
                                if (flag) {
                                    for (ShareListener listener : listeners) {
                                        listener.onStopped();
                                    }
                                }
                            } else {
                                // On API 24 or lower without the profile field, the AP is enabled
                                // with our configuration directly.
                                flag = enableAp(configuration, true);
                            }

                        }

                    }

                    // flag is false only when a disable, enable or save step failed; the onStopped
                    // branches leave it true.
                    if (!flag) {
                        for (ShareListener listener : listeners) {
                            listener.onStateChanged(4);
                        }
                    }
                }
            }.start();

        }

    }

    public boolean isWifiEnabled() {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public boolean isMobileDataEnabled() {

        boolean state = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = manager.getClass().getMethod("getMobileDataEnabled");
            state = (boolean) method.invoke(manager);
        } catch (Exception e) {

        }
        return state;
    }

    /**
     * Copies the SSID and BSSID of config into the object held in its mWifiApProfile field and
     * sets that object's dhcpEnable to 1. Returns true also when the field holds null, and false
     * on any reflection error.
     */
    public boolean applyApProfile(WifiConfiguration config) {

        try {
            Field mApProfile = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            mApProfile.setAccessible(true);
            Object profile = mApProfile.get(config);
            mApProfile.setAccessible(false);
            if (profile != null) {
                Field mSsid;
                Field f;
                mSsid = profile.getClass().getDeclaredField("SSID");
                mSsid.setAccessible(true);
                mSsid.set(profile, config.SSID);
                mSsid.setAccessible(false);
                f = profile.getClass().getDeclaredField("BSSID");
                f.setAccessible(true);
                f.set(profile, config.BSSID);
                f.setAccessible(false);
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
                f = profile.getClass().getDeclaredField("dhcpEnable");
                f.setAccessible(true);
                f.setInt(profile, 1);
                f.setAccessible(false);


            }
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    public boolean setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(enabled);
    }

    public void addListener(ShareListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Both receivers are unregistered first, so later broadcasts no longer reach this manager, and
     * previousState is reset for the next start.
     */
    public void stopHotspot(ShareListener listener) {

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

        if (localReceiver != null) {

            context.unregisterReceiver(localReceiver);
            localReceiver = null;
        }

        previousState = 0;
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        new Thread() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 26) {
                    LHSService.stopHotspot(context);
                } else {
                    // Switches the AP off, then saves back the configuration that startHotspot
                    // read.
                    WifiConfiguration config = getApConfiguration();
                    enableAp(config, false);

                    if (null != apConfig) {
                        saveApConfiguration(apConfig);
                    }
                }
                // Wi‑Fi is switched on if it is off when stopping.
                if (!isWifiEnabled()) {
                    setWifiEnabled(true);
                }

            }
        }.start();


    }

    /**
     * True only when WifiConfiguration declares mWifiApProfile; a missing field gives false.
     */
    public boolean hasWifiApProfile() {
        boolean res = false;
        try {
            Field profile = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            if (profile != null) {
                res = true;
            }
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        }

        return res;
    }

    private class LocalHotspotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 means success; a missing extra also reads as 0.
            int error = intent.getIntExtra("errorCode", 0);
            if (error == 0) {
                // The service's SSID and password replace the stored values, so later reads match
                // the running hotspot.
                ssid = intent.getStringExtra("ssid");
                password = intent.getStringExtra("pwd");

                for (ShareListener listener : listeners) {
                    listener.onStarted(error, ssid, password);
                }

            } else {

                for (ShareListener listener : listeners) {
                    // On failure the error code goes out with empty credentials.
                    listener.onStarted(error, "", "");
                }
            }

        }
    }

    private class WifiApStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.logError("WifiApManager", "OldApReceiver onReceive");
            // The sticky state delivered on registering is the state from before this start.
            if (isInitialStickyBroadcast()) {
                return;
            }

            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {

                // A missing extra reads as 0, which handleApState ignores.
                int state = intent.getIntExtra("wifi_state", 0);

                handleApState(state);

            }
        }

    }
}
