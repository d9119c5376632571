/*
 * Settings screen. initViews inflates the layout, findViews binds the views and works out the
 * avatar path, and initSettings loads the stored values into fields, wires the storage picker, the
 * cache cleaner and five toggle buttons, then starts a background cache-size count. Edits live
 * only in rootPath, storageShowPath and settingFlags until onConfirm, also reached by the back
 * key, writes them all to SettingsStore and closes the screen. Cache counting and clearing run on
 * worker threads and report back through the handler: message 1 means the size is ready and
 * message 2 means the clear is done, and both re-enable the clean-cache row.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.ShareRecord;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseActivity implements Handler.Callback, OnConfirmListener {

    private ViewTitle titleView;
    private FrameLayout storageLayout, cleanCacheLayout;
    private TextView storagePathView, cacheSizeView;
    /**
     * Indexes 0-4 pair each toggle button with its flag. The same order maps to the stored keys in
     * initSettings and onConfirm, so all three places must change together.
     */
    private ImageView[] settingButtons;
    private boolean[] settingFlags;
    /**
     * Volumes reported by ShareUtil, fetched on the first getStorageList call and reused after
     * that.
     */
    private List<TransferTask> storageList;

    private String rootPath, storageShowPath, avatarPath;
    /**
     * Written by the counting thread and read on the handler's thread once message 1 arrives.
     */
    private long cacheSize;
    private Handler handler;

    /**
     * Sums file sizes under dir, depth first. listFiles gives null for a non-directory or
     * unreadable path, and that counts as 0. Example: a folder with a 2 KB file and a subfolder
     * holding 3 KB and 5 KB files yields 10 KB.
     */
    private long calculateSize(File dir) {
        long size = 0;
        File[] fmList = dir.listFiles();
        if (fmList != null && fmList.length > 0) {
            for (File f : fmList) {
                if (f.isDirectory()) {
                    size = size + calculateSize(f);
                } else {
                    size = size + ShareUtil.getFileSize(f);
                }
            }
        }
        return size;
    }

    /**
     * Deletes every file under dir except the one whose path string equals exceptFilePath.
     * Directories are only emptied, never removed. A plain file passed in directly is deleted
     * unless it is the excepted one.
     */
    private void deleteExcept(File dir, String exceptFilePath) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] fs = dir.listFiles();
                if (fs != null) {
                    for (File f : fs) {
                        deleteExcept(f, exceptFilePath);
                    }
                }
            } else {
                String filePath = dir.getPath();
                // The match compares path strings, so the kept file must be named exactly as File
                // joins a parent and child (parent + "/" + name). avatarPath is built that way
                // from the sdcard path.
                if (!filePath.equals(exceptFilePath)) {
                    dir.delete();
                }
            }
        }
    }

    private void findViews() {
        handler = new Handler(this);
        titleView = findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.main_navigation_set);
        storageLayout = findViewById(R.id.settings_storage);
        cleanCacheLayout = findViewById(R.id.settings_cleancache);
        storagePathView = findViewById(R.id.settings_storage_path);
        cacheSizeView = findViewById(R.id.settings_cache);

        settingFlags = new boolean[5];
        settingButtons = new ImageView[5];
        settingButtons[0] = findViewById(R.id.settings_connect_button);
        settingButtons[1] = findViewById(R.id.settings_sharenet_button);
        settingButtons[2] = findViewById(R.id.settings_showSysApp_button);
        settingButtons[3] = findViewById(R.id.settings_showHideFile_button);
        settingButtons[4] = findViewById(R.id.settings_autoUpdate_button);

        // avatarPath is set only when the user has a head image; otherwise it stays null, and
        // clearCache then deletes the whole sdcard folder.
        if (!TextUtils.isEmpty(AppState.clientInfo.headName)) {
            avatarPath = ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(AppState.clientInfo.headName);
        }
    }

    private void initSettings() {
        rootPath = SettingsStore.getInstance().getString("rootPath", "");
        storageShowPath = SettingsStore.getInstance().getString("set_storage_showpath", "");
        settingFlags[0] = SettingsStore.getInstance().getBoolean("set_connect_confirm", false);
        settingFlags[1] = SettingsStore.getInstance().getBoolean("set_share_mobilenet", false);
        settingFlags[2] = SettingsStore.getInstance().getBoolean("set_show_sysapp", false);
        settingFlags[3] = SettingsStore.getInstance().getBoolean("set_show_hidefile", false);
        // Auto update defaults to on; the other four toggles default to off.
        settingFlags[4] = SettingsStore.getInstance().getBoolean("set_auto_update", true);

        storagePathView.setText(storageShowPath);
        storageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final DialogController dialog = new DialogController(SetActivity.this);
                // The dialog is filled with the volume list below before it is shown.
                dialog.show(10, new DialogCallback() {

                    @Override
                    public void onCancel() {
                        dialog.cancelDialog();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.cancelDialog();
                        // Picking a volume only updates these fields; nothing is stored until
                        // SetActivity.onConfirm.
                        rootPath = dialog.getSelectedStorePath().extra;
                        // address is the path shown to the user and extra is the real directory,
                        // matching how getStorageList builds each row.
                        storageShowPath = dialog.getSelectedStorePath().address;
                        storagePathView.setText(storageShowPath);
                    }
                });
                dialog.showStorePathList(getStorageList());
                dialog.setCancelable(true);
                dialog.showDialog();
            }
        });

        // Placeholder text shown until the background count finishes.
        cacheSizeView.setText("当前缓存 --");
        cleanCacheLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showClearCacheDialog();
            }
        });
        // Kept unclickable until handler message 1 or 2, so a clear cannot start while the count
        // is still running.
        cleanCacheLayout.setClickable(false);
        calculateCacheSize();

        // Each button's tag carries its index, so the listener can find the matching flag. A tap
        // flips the flag and swaps the drawable but stores nothing.
        for (int i = 0; i < 5; i++) {
            settingButtons[i].setTag(i);
            settingButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = Integer.valueOf(view.getTag().toString());
                    settingFlags[position] = !settingFlags[position];
                    if (settingFlags[position]) {
                        settingButtons[position].setBackgroundResource(R.drawable.turn_on);
                    } else {
                        settingButtons[position].setBackgroundResource(R.drawable.turn_off);
                    }
                }
            });

            // Paints the initial on/off state from the loaded flag.
            if (settingFlags[i]) {
                settingButtons[i].setBackgroundResource(R.drawable.turn_on);
            } else {
                settingButtons[i].setBackgroundResource(R.drawable.turn_off);
            }
        }
    }

    /**
     * The right button confirms and runs clearCache; the left button and cancel only dismiss the
     * dialog.
     */
    private void showClearCacheDialog() {
        final DialogController dialog = new DialogController(SetActivity.this);
        dialog.show(1, new DialogCallback() {

            @Override
            public void onLeft() {
                dialog.cancelDialog();
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                clearCache();
            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });

        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContentTextRes(R.string.dialog_title_clean_cache);
        dialog.setRightButtonTextRes(R.string.dialog_btn_yes);
        dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
        dialog.showDialog();
    }

    private void clearCache() {
        // Disabled while the clear runs, so a second tap cannot start an overlapping clear.
        cleanCacheLayout.setClickable(false);
        new Thread() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(avatarPath)) {
                    deleteExcept(new File(ShareUtil.getSdcardPath()), avatarPath); //删除sdcard文件下除头像外的所有文件
                } else {
                    ShareUtil.deleteFile(new File(ShareUtil.getSdcardPath()));
                }
                // The cache directory and every stored task record are then cleared, and only
                // after that is the UI told through message 2.
                ShareUtil.deleteFile(new File(ShareUtil.getCacheDir()));
                TaskRecordDao.getInstance().clearAllTasks();
                handler.sendEmptyMessage(2);
            }
        }.start();
    }

    private void calculateCacheSize() {
        new Thread() {
            @Override
            public void run() {
                // Total is the cache dir plus the sdcard folder, minus the avatar file, which
                // clearCache keeps. Example: 3 MB + 5 MB with a 200 KB avatar shows about 7.8 MB.
                cacheSize = calculateSize(new File(ShareUtil.getCacheDir()));
                cacheSize = cacheSize + calculateSize(new File(ShareUtil.getSdcardPath()));
                cacheSize = cacheSize - ShareUtil.getFileSize(avatarPath);
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * Saves every pending edit in one pass, then finishes. The back key also lands here, so
     * leaving by back keeps the edits.
     */
    @Override
    public void onConfirm() {
        SettingsStore.getInstance().putString("set_storage_showpath", storageShowPath);
        SettingsStore.getInstance().putString("rootPath", rootPath);
        SettingsStore.getInstance().putBoolean("set_connect_confirm", settingFlags[0]);
        SettingsStore.getInstance().putBoolean("set_share_mobilenet", settingFlags[1]);
        SettingsStore.getInstance().putBoolean("set_show_sysapp", settingFlags[2]);
        SettingsStore.getInstance().putBoolean("set_show_hidefile", settingFlags[3]);
        SettingsStore.getInstance().putBoolean("set_auto_update", settingFlags[4]);
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_set);
        findViews();
        initSettings();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1: the count is finished, so show the size and allow clearing.
        if (msg.what == 1) {
            cleanCacheLayout.setClickable(true);
            cacheSizeView.setText("当前缓存 " + ShareUtil.formatSize(cacheSize));
            return false;
        }

        // Message 2: the clear is finished, so the size is shown as zero without a recount.
        if (msg.what == 2) {
            cleanCacheLayout.setClickable(true);
            ToastUtil.getInstance().show("清除成功", 0);
            cacheSizeView.setText("当前缓存 0KB");
            return false;
        }
        return false;
    }

    /**
     * Builds one picker row per volume. label is the volume name, address is the shown path and
     * extra is the real directory; both paths default to the volume root plus /FeiNiao. The row
     * whose extra equals the saved rootPath is marked selected.
     */
    public List<ShareRecord> getStorageList() {
        List<ShareRecord> list = new ArrayList<>();
        if (storageList == null) {
            storageList = ShareUtil.getStorageList(getApplicationContext(), ShareUtil.getStorageRoots());
        }

        File[] fs = null;
        // App-specific external dirs are available only from KitKat; below it fs stays null and
        // every row keeps its default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fs = getExternalFilesDirs("FeiNiao");
        }

        for (TransferTask info : storageList) {
            ShareRecord element = new ShareRecord();
            element.label = info.fileName;
            element.address = info.fileName + "/FeiNiao";
            element.extra = info.target + "/FeiNiao";
            // A volume whose finished flag is false gets visible=false, and its paths switch to an
            // app-specific dir that lies on it. Example: target /storage/X with the dir
            // /storage/X/Android/data/p/files/FeiNiao gives that dir as extra and name +
            // /Android/data/p/files/FeiNiao as address.
            if (!info.finished) {
                element.visible = false;
                if (fs != null) {
                    for (File f : fs) {
                        if (f == null) {
                            continue;
                        }
                        String path = f.getPath();
                        // A plain string-prefix test; the first matching dir wins.
                        if (path.startsWith(info.target)) {
                            element.extra = path;
                            element.address = info.fileName + path.substring(info.target.length());
                            break;
                        }
                    }
                }
            } else {
                element.visible = true;
            }
            // Exact string match, so no row is selected when the saved path matches none of them,
            // as with the empty default.
            if (rootPath.equals(element.extra)) {
                element.selected = true;
            } else {
                element.selected = false;
            }
            list.add(element);
        }
        return list;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves and closes through onConfirm instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
