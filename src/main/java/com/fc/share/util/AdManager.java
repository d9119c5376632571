/*
 * Gates the file-transfer feature (adType 1) and the safe-box feature (adType 2) behind a rewarded
 * video, under daily-count, interval and click rules that fetchConfig reads from the server. start
 * checks the limits stored in SettingsStore and, if an ad is due, opens a prompt that preloads the
 * video. Confirming sets watchTask, so the ad SDK's cache and error callbacks drive showAd
 * forward. Closing the video either asks the user to watch again, when a required click was
 * missed, or records the view and calls AdCallback.onFinished. All flow state lives in singleton
 * fields, so each start replaces the activity, type and callback of any earlier flow.
 */
package com.fc.share.util;

import android.os.Handler;
import android.util.Log;

import com.app.http.HttpRequest2;
import com.app.http.RequestCallback;
import com.app.http.RequestLauncher;
import com.fc.share.FcShareApp;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    private static AdManager instance;

    /**
     * The screen used for progress, dialogs and showing the video. It is set by each start and
     * used until the flow ends.
     */
    private BaseActivity activity;
    private int adType;// 1传输文件  2保险箱
    private AdCallback callback;
    private Handler handler;

    private RewardVideoAD rewardVideoAd;
    private boolean videoCached;// 视频素材是否加载完成
    private boolean isAdClicked;// 广告是否点击
    private boolean adError;// 广告加载错误
    /**
     * Once true, onVideoCached and onError call showAd themselves. A video that finishes loading
     * after the user confirmed is then shown, or the flow is ended, without another tap.
     */
    private boolean watchTask;// 看广告任务

    private DialogController promptDialog;

    /**
     * These limits are filled by fetchConfig. Until it succeeds they stay 0, which canShowAd
     * treats as disabled.
     */
    public int fileAdEnabled;// 传输文件 1开启  0关闭
    public int fileAdMaxCount;// 传输文件 每天看广告次数
    public int fileAdIntervalMinutes;// 传输文件 每次看广告间隔时间  （分钟）
    public int fileAdClickRequired;// 传输文件 观看小视频必须点击广告才算完成 1开启  0关闭

    public int boxAdEnabled;//  保险箱 1开启  0关闭
    public int boxAdMaxCount;// 保险箱 每天看广告次数
    public int boxAdIntervalMinutes;// 保险箱 每次看广告间隔时间（分钟）
    public int boxAdClickRequired;// 保险箱 观看小视频必须点击广告才算完成 1开启  0关闭

    /**
     * Set only after a response with code 0 whose file and box entries both parsed.
     */
    public boolean configLoaded;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a fresh load. With isShowDialog, the progress indicator stays up until showAd or
     * finishWithCallback hides it. The three flags are cleared first so that results of an earlier
     * ad cannot decide this one.
     */
    private void loadAd(boolean isShowDialog) {
        if (isShowDialog) {
            activity.showProgress();
        }
        videoCached = false;
        adError = false;
        isAdClicked = false;
        rewardVideoAd = new RewardVideoAD(activity.getApplicationContext(),
                FcShareApp.getInstance().adPosId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                Log.e("gdt", "onADLoad");
            }

            @Override
            public void onVideoCached() {
                Log.e("gdt", "onVideoCached");
                videoCached = true;
                // Covers the case where the user confirmed before the video was ready and showAd
                // left the progress indicator up.
                if (watchTask) {
                    showAd();
                }
            }

            @Override
            public void onADShow() {
                Log.e("gdt", "onADShow");
            }

            @Override
            public void onADExpose() {
                Log.e("gdt", "onADExpose");
            }

            @Override
            public void onReward(Map<String, Object> map) {
                Log.e("gdt", "onReward");
            }

            @Override
            public void onADClick() {
                isAdClicked = true;
                Log.e("gdt", "onADClick");
            }

            @Override
            public void onADClose() {
                Log.e("gdt", "onADClose");
                handleAdClosed();
            }

            @Override
            public void onVideoComplete() {
                Log.e("gdt", "onVideoComplete");
            }

            // Sets adError and, once the user has confirmed (watchTask), calls showAd, so showAd
            // ends the flow through finishWithCallback. A preload failure is handled by the
            // confirm button instead. A load failure therefore still reaches AdCallback.onFinished.
            @Override
            public void onError(AdError error) {
                Log.e("gdt", "adError");
                Logger.logError("tag", "ad errror:" + error.getErrorCode() + "," + error.getErrorMsg());
                adError = true;
                ToastUtil.getInstance().show("视频加载失败", 0);
                if (watchTask) {
                    showAd();
                }
            }
        });
        rewardVideoAd.loadAD();
    }

    /**
     * Takes seconds since the epoch and compares calendar days in the default time zone. Example:
     * a stored 10000 falls in January 1970, so it never matches today.
     */
    private boolean isSameDay(long startTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日",
                Locale.CHINA);
        // 秒转成毫秒后按日期格式化比较
        String statDay = dateFormat.format(new Date(startTime * 1000));
        String curDay = dateFormat.format(new Date(System.currentTimeMillis()));
        return statDay.equals(curDay);
    }

    /**
     * Decides whether a closed video counts. When the current type requires a click and none was
     * seen, a retry dialog follows; otherwise the view is recorded and the flow finishes.
     */
    private void handleAdClosed() {
        // After a load error the flow is driven by onError and showAd, so a close adds nothing
        // here.
        if (adError) {
            return;
        }
        if (adType == 1) {
            if (fileAdClickRequired == 1 && !isAdClicked) {
                // The dialog is posted 500 ms later on the handler created in start, not shown
                // inside the SDK callback.
                handler.postDelayed(() -> showClickAdDialog(), 500);
                return;
            }
        } else {
            if (boxAdClickRequired == 1 && !isAdClicked) {
                handler.postDelayed(() -> showClickAdDialog(), 500);
                return;
            }
        }
        // The view is counted before the callback, so the caller's next start already sees the new
        // count and time.
        recordAdShown();
        finishWithCallback();
    }

    /**
     * Retry dialog with only a confirm button and no way to cancel. Confirming loads a new video
     * with progress shown and sets watchTask, so the new video plays as soon as it is cached.
     */
    private void showClickAdDialog() {
        promptDialog = new DialogController(activity);
        promptDialog.show(3, new DialogCallback() {
            @Override
            public void onConfirm() {
                super.onConfirm();
                promptDialog.cancelDialog();
                watchTask = true;
                loadAd(true);
            }
        });
        promptDialog.setContent("未点击视频中的广告，请继续观看并点击");
        promptDialog.setLeftButtonText("好的");
        promptDialog.setCancelable(false);
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.showDialog();
    }

    /**
     * Common exit of a started ad flow: it hides progress, then notifies the caller if one was
     * given.
     */
    private void finishWithCallback() {
        activity.hideProgress();
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * On an error, or when the SDK reports the cached ad invalid, it ends the flow without
     * recording a view. Otherwise a cached video is shown. If the video is not yet cached, it
     * shows progress and waits for onVideoCached or onError to call back in.
     */
    private void showAd() {
        if (adError) {
            finishWithCallback();
            return;
        }
        if (videoCached) {
            if (rewardVideoAd.isValid()) {
                activity.hideProgress();
                rewardVideoAd.showAD(activity);
            } else {
                finishWithCallback();
            }
        } else {
            activity.showProgress();
        }
    }

    /**
     * The video starts loading while the dialog is open, so it may already be cached when the user
     * taps the button.
     */
    private void showPromptDialog() {
        // 提前加载广告 点击确定开看广告
        loadAd(false);
        promptDialog = new DialogController(activity);
        promptDialog.show(3, new DialogCallback() {
            @Override
            public void onConfirm() {
                super.onConfirm();
                promptDialog.cancelDialog();
                watchTask = true;
                // A failure during preload left adError set and no video. A new load with progress
                // replaces it, and because watchTask is now true, that load plays the video or
                // ends the flow by itself.
                if (adError) {
                    // 广告加载失败 重新去加载广告
                    loadAd(true);
                } else {
                    showAd();
                }
            }
        });
        if (adType == 1) {
            if (fileAdClickRequired == 1) {
                promptDialog.setContent("看一段小视频（需点击视频中的广告）解锁传输文件功能");
            } else {
                promptDialog.setContent("看一段小视频，解锁传输文件功能");
            }
        } else {
            if (boxAdClickRequired == 1) {
                promptDialog.setContent("看一段小视频（需点击视频中的广告）解锁保险箱功能");
            } else {
                promptDialog.setContent("看一段小视频，解锁保险箱功能");
            }
        }
        promptDialog.setLeftButtonText("好的");
        promptDialog.setCancelable(false);
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.showDialog();
    }

    /**
     * Returns true when the feature is enabled and either a new day has begun (the count is reset)
     * or today's count is below the maximum and the last view lies more than the interval ago. Any
     * other adType returns false.
     */
    private boolean canShowAd() {
        if (adType == 1) {
            if (fileAdEnabled != 1) {
                return false;
            }
            // 是否超过每天限制次数
            long oldTime = SettingsStore.getInstance().getInt("fileADTime", 10000);
            if (isSameDay(oldTime)) {
                int oldCount = SettingsStore.getInstance().getInt("fileADShowCount", 0);
                if (oldCount < fileAdMaxCount) {
                    // 是否超过间隔时间
                    long curTime = System.currentTimeMillis() / 1000;
                    // Example: interval 30 needs more than 1800 s since the last view. With
                    // interval 0 any later second passes, but a view in the same second is
                    // refused.
                    return (curTime - oldTime) > 60 * fileAdIntervalMinutes;
                }
            } else {
                SettingsStore.getInstance().putInt("fileADShowCount", 0);
                return true;
            }
        } else if (adType == 2) {
            if (boxAdEnabled != 1) {
                return false;
            }
            // 是否超过每天限制次数
            long oldTime = SettingsStore.getInstance().getInt("boxADTime", 10000);
            if (isSameDay(oldTime)) {
                int oldCount = SettingsStore.getInstance().getInt("boxADShowCount", 0);
                if (oldCount < boxAdMaxCount) {
                    // 是否超过间隔时间
                    long curTime = System.currentTimeMillis() / 1000;
                    return (curTime - oldTime) > 60 * boxAdIntervalMinutes;
                }
            } else {
                SettingsStore.getInstance().putInt("boxADShowCount", 0);
                return true;
            }
        }
        // Reached when today's count has hit the maximum, or when the type is neither 1 nor 2.
        return false;
    }

    /**
     * Writes the current time in seconds and bumps the per-day count, under the same keys
     * canShowAd reads for the current type.
     */
    private void recordAdShown() {
        int adShownCount;
        if (adType == 1) {
            SettingsStore.getInstance().putInt("fileADTime",
                    (int) (System.currentTimeMillis() / 1000));
            adShownCount = SettingsStore.getInstance().getInt("fileADShowCount", 0);
            SettingsStore.getInstance().putInt("fileADShowCount", adShownCount + 1);
        } else if (adType == 2) {
            SettingsStore.getInstance().putInt("boxADTime",
                    (int) (System.currentTimeMillis() / 1000));
            adShownCount = SettingsStore.getInstance().getInt("boxADShowCount", 0);
            SettingsStore.getInstance().putInt("boxADShowCount", adShownCount + 1);
        }
    }

    /**
     * Entry point: resets the per-flow flags and runs the whole gate. callback is invoked directly
     * when no ad is needed, so it must not be null there, even though finishWithCallback allows
     * null.
     */
    public void start(BaseActivity activity, int adType, AdCallback callback) {
        this.activity = activity;
        this.adType = adType;
        this.callback = callback;
        this.isAdClicked = false;
        this.adError = false;
        this.watchTask = false;
        // A Handler built without a Looper argument binds to the calling thread's Looper. start
        // therefore has to run on a thread that has one, such as the main thread.
        this.handler = new Handler();
        if (canShowAd()) {
            Logger.logDebug("tag", "canshowad");
            showPromptDialog();
        } else {
            Logger.logDebug("tag", "canshowad not");
            callback.onFinished();
        }
    }

    /**
     * Reads the ad limits from the server. The query carries platform 1, AppState.channel and the
     * app's version name.
     */
    public void fetchConfig() {
        String param = "platform=1&channel=" + AppState.channel + "&version=" + ShareUtil.getVersionName(FcShareApp.getInstance());
        Logger.logError("tag", param);
        RequestLauncher.getInstance().request(null, "https://api.share.example/birds/getConfig", param, new RequestCallback() {
            @Override
            public void onError(int i, String s, HttpRequest2 httpRequest2) {

            }

            @Override
            public void onSuccess(Object o) {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        JSONArray jArray = jsonObject.optJSONArray("data");
                        // Entry 0 holds the file-transfer settings and entry 1 the safe-box ones.
                        // Each enable flag has its own key, file or box, while count, interval and
                        // click share names.
                        JSONObject fileObject = jArray.getJSONObject(0);
                        AdManager.getInstance().fileAdEnabled = fileObject.optInt("file", 0);
                        // A missing count defaults to one view per day. The other missing values
                        // default to 0.
                        AdManager.getInstance().fileAdMaxCount = fileObject.optInt("count", 1);
                        AdManager.getInstance().fileAdIntervalMinutes = fileObject.optInt("interval", 0);
                        AdManager.getInstance().fileAdClickRequired = fileObject.optInt("click", 0);
                        JSONObject boxObject = jArray.getJSONObject(1);
                        AdManager.getInstance().boxAdEnabled = boxObject.optInt("box", 0);
                        AdManager.getInstance().boxAdMaxCount = boxObject.optInt("count", 1);
                        AdManager.getInstance().boxAdIntervalMinutes = boxObject.optInt("interval", 0);
                        AdManager.getInstance().boxAdClickRequired = boxObject.optInt("click", 0);
                        AdManager.getInstance().configLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single signal that the gate is done, whether no ad was needed, loading failed, the video was
     * unusable or a view was accepted. It carries no result, so these cases look the same to the
     * caller.
     */
    public interface AdCallback {
        void onFinished();
    }

}
