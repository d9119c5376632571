/*
 * Runs a local-only hotspot inside a started service, driven by intents whose flag extra is 1 to
 * start and 0 to stop. Starting calls startLocalOnlyHotspot() with a callback, and every outcome
 * is broadcast to this app's own package under the action local_hotspot_action. A successful
 * broadcast carries the SSID and passphrase; a failed one carries an errorCode. The reservation
 * sits in a static field so that a later stop command can close it.
 */
package com.fc.share.accesspoint;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class LHSService extends Service {

    /**
     * Static so that the stop intent can close the reservation even if the service instance was
     * recreated between start and stop.
     */
    private static WifiManager.LocalOnlyHotspotReservation reservation;

    private WifiManager wifiManager;

    // 静态方法，让外界开启执行开启或者关闭
    public static void startHotspot(Context context) {
        Intent intent = new Intent(context, LHSService.class);
        intent.putExtra("flag", 1);
        context.startService(intent);
    }

    public static void stopHotspot(Context context) {
        Intent intent = new Intent(context, LHSService.class);
        intent.putExtra("flag", 0);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing flag extra counts as a start.
        int flag = intent.getIntExtra("flag", 1);
        if (flag == 0) {
            // 执行关闭
            if (reservation != null) {
                reservation.close();
                reservation = null;
            }
            // Stops the hotspot and this service only; the app goes on.
            stopSelf();
        } else {
            // 执行开启
            try {
                HotspotCallback callback = new HotspotCallback();
                // With a null handler, the callback runs on the main looper.
                wifiManager.startLocalOnlyHotspot(callback, null);
            } catch (SecurityException e) {
                e.printStackTrace();
                sendResult(null, 1);
            } catch (Exception e) {
                e.printStackTrace();
                sendResult(null, 2);
            }
        }
        // START_NOT_STICKY stops the system from restarting a killed service, so this method is
        // not called with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Error codes sent: 1 for a SecurityException, 2 for any other exception or an onFailed reason
     * other than 3, 3 for reason 3, and 4 when the hotspot stops.
     */
    private void sendResult(WifiManager.LocalOnlyHotspotReservation reservation, int errorCode) {
        Intent intent = new Intent("local_hotspot_action");
        intent.setPackage(getPackageName());
        // Success is recognised by a non-null reservation; only failures get an errorCode extra.
        if (reservation == null) {
            intent.putExtra("errorCode", errorCode);
        } else {
            intent.putExtra("ssid", reservation.getWifiConfiguration().SSID);
            intent.putExtra("pwd", reservation.getWifiConfiguration().preSharedKey);
        }
        sendBroadcast(intent);
    }

    private class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            // Stored before broadcasting, so a stop command sent in response to the broadcast
            // finds it.
            LHSService.reservation = reservation;
            sendResult(reservation, 0);
        }

        @Override
        public void onStopped() {
            sendResult(null, 4);
        }

        @Override
        public void onFailed(int reason) {
            if (reason == 3) {
                sendResult(null, 3);
            } else {
                sendResult(null, 2);
            }
        }
    }
}
