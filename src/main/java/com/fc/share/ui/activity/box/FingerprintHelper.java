/*
 * Runs fingerprint checks on one of two backends. A vendor FingerprintManager is used when the
 * manufacturer is meizu and the SDK is 21 or 22; otherwise the support-library
 * FingerprintManagerCompat is used. isSupported must run before startListening on the compat path,
 * because it is what assigns compatManager. Each start runs one attempt: every result callback
 * calls stopListening before notifying the listener, so the caller must call startListening again
 * for another try. release stops listening and drops the held references.
 */
package com.fc.share.ui.activity.box;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.fc.share.util.DeviceInfo;
import com.fc.share.util.Logger;
import com.fingerprints.service.FingerprintManager;

/**
 * 指纹打开帮助
 */
public class FingerprintHelper {
    private Context context;
    private boolean isMeizu;
    private FingerprintManager meizuManager;
    private FingerprintManager.IdentifyCallback meizuCallback;
    /**
     * Counts vendor no-match results since it was last reset; only the meizu path uses it.
     */
    private int failCount = 0;
    private FingerprintManagerCompat compatManager;
    //用于取消指纹识别的信号
    private CancellationSignal cancellationSignal;
    //标识是否正在指纹识别
    private boolean authenticating;
    private FingerprintListener listener;
    private FingerprintManagerCompat.AuthenticationCallback authCallback;

    public interface FingerprintListener {
        public void onSuccess();

        public void onFailed(int times);

        public void onError(int errMsgId);
    }

    public FingerprintHelper(Context context) {
        this.context = context;
        // SDK_INT > 20 and < 23 means API levels 21 and 22 only.
        if (DeviceInfo.getManufacturer().equalsIgnoreCase("meizu") && Build.VERSION.SDK_INT > 20 && Build.VERSION.SDK_INT < 23) {
            isMeizu = true;
        }
    }

    private FingerprintManager.IdentifyCallback createMeizuCallback() {
        return new FingerprintManager.IdentifyCallback() {
            @Override
            public void onIdentified(int fingerId, boolean verifySucceed) {
                Logger.logError("tag", "meizu onIdentified()");
                // Identification is stopped before notifying, so a listener that restarts from the
                // callback begins from a released manager.
                stopListening();
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onNoMatch() {
                Logger.logError("tag", "meizu onNoMatch()");
                stopListening();
                if (listener != null) {
                    failCount++;
                    // The first four misses each report onFailed(0). The fifth reports onError(0)
                    // instead and resets the counter to 0.
                    if (failCount >= 5) {
                        failCount = 0;
                        listener.onError(0);
                    } else {
                        listener.onFailed(0);
                    }
                }
            }
        };
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public boolean isSupported() {
        // Below API 16 the device is reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Fingerprint unlock requires a secure lock screen, so an unsecured keyguard means no
        // support.
        if (!km.isKeyguardSecure()) {
            Logger.logError("tag", "supportFinger 1");
            return false;
        }
        try {
            if (isMeizu) {
                // On the meizu path the probe opens the vendor manager and reads the enrolled ids;
                // null means nothing is enrolled. Once meizuManager has been set, later calls
                // return true without probing again.
                if (meizuManager == null) {
                    meizuManager = FingerprintManager.open();
                    int[] ids = meizuManager.getIds();
                    if (null == ids) {
                        return false;
                    }
                    meizuManager.release();
                }
                return true;
            } else {
                // This assignment is the only place compatManager is set, and startListening's
                // compat branch depends on it.
                compatManager = FingerprintManagerCompat.from(context);
                if (compatManager != null) {
                    // Support needs both sensor hardware and at least one enrolled fingerprint.
                    if (!compatManager.isHardwareDetected()) {
                        Logger.logError("tag", "supportFinger 2");
                        return false;
                    }
                    if (!compatManager.hasEnrolledFingerprints()) {
                        Logger.logError("tag", "supportFinger 3");
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception while probing falls through to false.
            e.printStackTrace();
        }

        return false;
    }

    public void startListening() {
        if (isMeizu) {
            if (meizuCallback == null)
                meizuCallback = createMeizuCallback();
            // A fresh vendor manager is opened on every start, and identification runs against all
            // enrolled ids.
            meizuManager = FingerprintManager.open();
            meizuManager.startIdentify(meizuCallback, meizuManager.getIds());
        } else {
            // stopListening cancels the signal and nulls it, so a new signal is made for each
            // attempt after the first.
            if (cancellationSignal == null) {
                cancellationSignal = new CancellationSignal();
            }
            if (authCallback == null) {
                authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        Logger.logError("tag", "onAuthenticationError errMsgId==" + errMsgId + ",errString==" + errString);
                        if (null != listener && authenticating)
                            listener.onError(errMsgId);
                        // The listener is notified before the stop here, while authenticating is
                        // still true; stopping first would clear the flag and suppress the report.
                        stopListening();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Logger.logError("tag", "onAuthenticationFailed");
                        stopListening();
                        if (listener != null)
                            listener.onFailed(0);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        Logger.logError("tag", "onAuthenticationHelp helpMsgId==" + helpMsgId + ",helpString==" + helpString);
                        // Help messages are only logged; the listener is not told.
                        FingerprintListener lsn = listener;
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        Logger.logError("tag", "onAuthenticationSucceeded");
                        stopListening();
                        if (listener != null)
                            listener.onSuccess();
                    }
                };
            }
            authenticating = true;
            //开始指纹识别，结果通过回调返回
            compatManager.authenticate(null, 0, cancellationSignal, authCallback, null);
        }
    }

    public void stopListening() {
        if (isMeizu) {
            // The meizu stop releases the vendor manager; startListening opens a new one next
            // time.
            meizuManager.release();
        } else {
            if (null != cancellationSignal && authenticating) {
                authenticating = false;
                cancellationSignal.cancel();//指纹识别结束时取消信号
                cancellationSignal = null;
            }
        }
    }

    public void release() {
        stopListening();
        // The meizu branch keeps the listener, while the compat branch clears it together with the
        // manager, callback and signal.
        if (isMeizu) {
            meizuManager = null;
            meizuCallback = null;
        } else {
            authCallback = null;
            listener = null;
            cancellationSignal = null;
            compatManager = null;
        }
    }
}
