package com.fc.share.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.dorsarex.ApkUtils;
import com.dorsarex.DownloadManager;
import com.dorsarex.DownloaderFile;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.model.tagLoginInfor;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateManager {


    private DownloaderFile downloader;


    private tagLoginInfor.tagUpdate updateInfo;
    private BaseActivity activity;
    private DialogController progressDialog;
    private int checkType;

    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // download progress
                case 2:
                    int value = message.arg1;
                    if (value != 0) {
                        String temp = String.format(Locale.getDefault(), "%.1f",
                                message.arg1 * 100F / message.arg2);
                        updateProgress(temp);
                    }
                    break;
                // download finished: install and quit
                case 12:
                    if (progressDialog != null) {
                        progressDialog.cancelDialog();
                    }
                    String filePath = downloader.getFilePath();
                    ApkUtils.installApk(activity.getApplicationContext(), "", filePath, false, null);
                    activity.finish();
                    Process.killProcess(Process.myPid());
                    break;
                // download failed
                case -1:
                    showUpgradeFailedDialog();
                    break;
            }
        }
    };


    public UpdateManager(BaseActivity activity) {
        this.activity = activity;
    }

    private void showUpdateDialog() {
        reportStatus(updateInfo.updateType, 1);
        String title = "版本:" + updateInfo.versionName + "     大小:" + updateInfo.apkSize +
                "M";
        String content = title + "\n" + updateInfo.updateContent;
        final DialogController dialog = new DialogController(activity);
        dialog.show(2, new DialogCallback() {
            @Override
            public void onConfirm() {
                dialog.cancelDialog();
                showDownloadDialog(true);
            }
        });
        dialog.showForceUpdate();
        dialog.setContent(content);
        dialog.showDialog();
    }

    private void showDownloadDialog(final boolean forced) {
        reportStatus(updateInfo.updateType, 2);
        if (progressDialog == null) {
            DownloadManager.getInstance().init(activity);
            progressDialog = new DialogController(activity);
            progressDialog.show(7, new DialogCallback() {
                @Override
                public void onCancel() {
                    if (!forced) {
                        progressDialog.cancelDialog();
                    }
                }
            });
            updateProgress("0.0");
            if (forced) {
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.showDialog();

            downloader = DownloadManager.getInstance().addTask(
                    "99999",
                    activity.getPackageName(),
                    updateInfo.apkUrl,
                    0x01
            );
            downloader.setDisabled(true);

            downloader.setContext(activity);
            downloader.setUiHandler(downloadHandler);

            progressDialog.setCallbackHandler(downloadHandler);
            DownloadManager.getInstance().startTask(
                    "99999", true);
        } else {
            progressDialog.showDialog();
        }
    }

    private void showIgnorableDialog() {
        reportStatus(updateInfo.updateType, 1);
        String title = "版本:" + updateInfo.versionName + "     大小:"
                + updateInfo.apkSize + "M";
        String content = title + "\n" + updateInfo.updateContent;
        final DialogController dialog = new DialogController(activity);
        dialog.show(1, new DialogCallback() {

            @Override
            public void onCancel() {
                dialog.cancelDialog();
                if (updateInfo.updateType == 1 && checkType == 2) {
                    SettingsStore.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                showDownloadDialog(false);
            }

            @Override
            public void onLeft() {
                if (updateInfo.updateType == 1 && checkType == 2) {
                    SettingsStore.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
                dialog.cancelDialog();
            }
        });
        dialog.showNormalUpdate();
        dialog.setContent(content);
        dialog.showDialog();
    }

    private void showUpgradeFailedDialog() {
        progressDialog.cancelDialog();
        downloader.pause(false);
        downloader.clearSegments();

        final DialogController dialog = new DialogController(activity);

        dialog.show(2, new DialogCallback() {

            @Override
            public void onCancel() {
                dialog.cancelDialog();
                activity.finish();
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onConfirm() {
                dialog.cancelDialog();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.apkUrl));
                activity.startActivity(intent);
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        dialog.setTitle("升级失败");
        dialog.setContent("监测您当前网络无法自动升级，建议您手动下载安装最新版本");
        dialog.setButtonText("好的");
        dialog.showDialog();
    }

    public void reportStatus(int type, int status) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "" + type);
        map.put("status", "" + status);
    }

    public void checkUpdate(tagLoginInfor.tagUpdate tagUp, int check) {
        this.updateInfo = tagUp;
        this.checkType = check;
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.apkUrl)) {
            return;
        }

        switch (check) {

            case 1:
                if (updateInfo.updateType == 0) {
                    showUpdateDialog();
                }
                break;
            case 2:
                if (updateInfo.updateType == 1) {
                    String content = SettingsStore.getInstance().getString(
                            "ignoreVersion", "");
                    if (!content.equals(updateInfo.versionName)) {
                        showIgnorableDialog();
                    }
                }
                break;
            case 3:
                showIgnorableDialog();
                break;
        }
    }


    public void updateProgress(String temp) {
        if (progressDialog != null) {
            progressDialog.showUpgradeProgress(temp);
        }
    }
}
