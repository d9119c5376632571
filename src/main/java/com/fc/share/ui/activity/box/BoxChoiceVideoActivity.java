/*
 * Lets the user pick local videos, grouped by folder, and moves the picked ones into the lock-box
 * storage. A worker thread builds the folder groups from the MediaStore video table plus a scan of
 * a save directory, then hands them to the UI thread through message 0. The adapter reports
 * selections into videoList. ExportTask then writes each picked file as a `.temp`, renames it to
 * `.fnkc`, saves a thumbnail and records a BoxFileItem, after which the user may have the
 * originals deleted. Worker threads report back through handler message codes 1 to 6. Once
 * `stopped` is set, they report through EventBus or MainActivity.mainHandler instead, and
 * originals on an unwritable external SD card are reached through a granted DocumentFile tree.
 */
package com.fc.share.ui.activity.box;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.EncryptInfoDao;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.activity.choicefile.pinnedlistview.VideoListAdapter;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Receives worker-thread results through Handler.Callback, app-wide events through EventListener,
 * and back/cancel through OnConfirmListener.
 */
public class BoxChoiceVideoActivity extends BaseActivity implements Handler.Callback,
        EventListener, OnConfirmListener {
    // 视频数据属性字段
    public static final String[] PROJECTION = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MINI_THUMB_MAGIC,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    private ViewTitle viewTitle;
    private Handler handler;
    private TextView noData;
    private PinnedExpandaledListView listView;
    private VideoListAdapter listAdapter;
    /**
     * One ShareGroup per folder name, each item list sorted by name. The loader thread fills it
     * before message 0, and after that only the UI thread reads or changes it.
     */
    private List<ShareGroup> folderList;
    /**
     * Selected videos in the order they were picked. ExportTask walks the whole list, and
     * deleteOriginals walks only its first moveCount entries.
     */
    private List<ShareCollection> videoList;
    /**
     * Kept equal to videoList.size() by the adapter callbacks and by removeUnwritableVideos, and
     * passed to ExportTask as the total count.
     */
    private int selectedCount = 0;
    private TextView shareCount;
    private RelativeLayout addRL;
    private DialogController progressDialog;

    private DialogController deleteProgress;
    /**
     * Set once the app leaves the foreground or event 108 arrives. Worker threads read it to
     * choose between this activity's handler and the EventBus/MainActivity reporting path.
     */
    private boolean stopped;
    private int moveCount; // 需要删除的文件数量
    /**
     * Holds only originals whose encrypted copy reached its final `.fnkc` name. It is written by
     * the export thread and read by the delete thread, hence the synchronized wrapper.
     */
    private final List<String> movedPaths = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Tree URI for the SD card root, taken either from a persisted permission or from the folder
     * picker. deleteOriginals uses it to find documents.
     */
    private Uri sdCardUri;
    private TransferTask sdCardInfo;
    /**
     * True only when an SD card exists and the first selected file on it cannot be written through
     * File. It also gates the DocumentFile branch when deleting.
     */
    private boolean useDocumentApi = true;
    /**
     * Stays true while the system folder picker covers this activity, so the onStop that follows
     * does not tear the flow down.
     */
    private boolean waitingForSdPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (waitingForSdPermission) {
            return;
        }
        // Teardown happens only when the app as a whole is no longer in the foreground. Workers
        // that are still running then switch to EventBus reporting, both progress dialogs are
        // closed, and event 108 is posted.
        if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
            stopped = true;
            EventBus.getInstance().unregister(this);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancelDialog();
            }

            if (deleteProgress != null && deleteProgress.isShowing()) {
                deleteProgress.cancelDialog();
            }
            ActivityUtil.finishActivity(this);

            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leaves through onConfirm, so the caller gets RESULT_CANCELED.
        onConfirm();
    }

    @Override
    protected void initViews() {
        this.setContentView(R.layout.aty_box_choice_video);
        // initViews6 must run before loadVideoList, because the worker posts to `handler` and
        // fills folderList, and both are created there.
        initViews6();
        loadVideoList();
    }

    private void initViews6() {
        EventBus.getInstance().register(this);
        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.setTitleRes(this, R.string.box_choice_video);
        // Bound to the looper of the thread running initViews. Every worker message is delivered
        // to handleMessage below.
        handler = new Handler(this);

        noData = (TextView) findViewById(R.id.noData);
        noData.setVisibility(View.GONE);

        listView = (PinnedExpandaledListView) findViewById(R.id.listView);
        listView.setExpandType(true);
        folderList = new ArrayList<>();
        videoList = new ArrayList<>();

        shareCount = (TextView) findViewById(R.id.fileNumber);
        addRL = (RelativeLayout) findViewById(R.id.addRL);
        shareCount.setText("" + selectedCount);
        addRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding needs at least one selection. With zero selected, only a toast is shown.
                if (selectedCount > 0) {
                    checkSdCardAndAdd();
                } else {
                    ToastUtil.getInstance().show("请先选择文件", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * 根据文件后缀类型对文件进行收集
     */
    private void collectFilesByType(List<File> collect, File dir, int filter) {
        // listFiles gives null for a non-directory or an unreadable one, so such a dir adds
        // nothing. Subdirectories are walked recursively, and files are kept when FileCategory of
        // their name equals filter.
        File[] files = dir.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectFilesByType(collect, file, filter);
                } else if (FileCategory.getCategory(file.getName()) == filter) {
                    collect.add(file);
                }
            }
        }
    }

    /**
     * 判断本地文件夹列表中是否存在增加的路径
     */
    private boolean containsPath(String path) {
        // Uses exact string equality on path over every item of every group, so each call costs
        // the total item count.
        int size = folderList.size();

        for (int i = 0; i < size; i++) {
            ShareGroup group = folderList.get(i);
            int size2 = group.items.size();

            for (int j = 0; j < size2; j++) {
                if (group.items.get(j).path.equals(path)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void refreshFolderList() {
        if (folderList.size() == 0) {
            noData.setVisibility(View.VISIBLE);
        } else {
            noData.setVisibility(View.GONE);
        }

        // A new adapter is built on every refresh rather than notifying the old one, and then
        // every group is expanded.
        listAdapter = new VideoListAdapter(2, this, 3, folderList);
        listView.setAdapter(listAdapter, 1);
        listView.expandAllGroups(-1);
    }

    /**
     * 加载视频数据
     */
    private void loadVideos() {
        // 查询媒体库中的视频
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = getContentResolver();
        // No selection and no sort order, so every external video row is returned. Ordering is
        // applied later by sortByName.
        Cursor c = cr.query(uri, PROJECTION, null, null, null);

        if (null != c) {
            Logger.logInfo("tag", "refresh video cursor.size==" + c.getCount());

            // 按文件夹分组添加视频
            while (c.moveToNext()) {
                // 对视频信息实例化
                ShareCollection info = new ShareCollection();
                info.createdAt = c.getLong(c.getColumnIndex(PROJECTION[0]));
                info.path = c.getString(c.getColumnIndex(PROJECTION[3]));
                info.name = c.getString(c.getColumnIndex(PROJECTION[1]));
                info.updatedAt = c.getLong(c.getColumnIndex(PROJECTION[2]));
                info.name2 = c.getString(c.getColumnIndex(PROJECTION[7]));
                info.total = c.getInt(c.getColumnIndex(PROJECTION[6]));
                info.count = 5;
                // Size comes from the file at the path rather than the SIZE column, so a row whose
                // file is missing or empty can fail the filter below.
                info.size = ShareUtil.getFileSize(info.path);
                info.count2 = c.getInt(c.getColumnIndex(PROJECTION[5]));

                if (TextUtils.isEmpty(info.name)) {
                    info.name = ShareUtil.getFileName(info.path);
                }

                // 大小为0或时长不足1秒的文件不处理
                if (info.size > 0 && info.total >= 1000) {
                    // 按所在文件夹设置分组
                    boolean added = false;
                    int size = folderList.size();

                    for (int i = 0; i < size; i++) {
                        // TextUtils.equals treats two null bucket names as equal, so rows without
                        // a bucket share one group.
                        if (TextUtils.equals(folderList.get(i).title, info.name2)) {
                            added = true;
                            folderList.get(i).items.add(info);
                            break;
                        }
                    }

                    if (!added) {
                        ShareGroup group = new ShareGroup();
                        group.title = info.name2;
                        group.expanded = false;
                        group.items = new ArrayList<>();
                        group.items.add(info);
                        folderList.add(group);
                    }
                }
            }

            c.close();
        }

        // 扫描存储目录，补充媒体库中没有的视频
        String path = ShareUtil.getSaveDir(5);
        List<File> files = new ArrayList<>();
        collectFilesByType(files, new File(path), 6);

        if (files.size() > 0) {
            for (File file : files) {
                if (!containsPath(file.getPath())) {
                    ShareCollection info = new ShareCollection();
                    // Unlike the cursor branch, createdAt here is the current time, and updatedAt
                    // is lastModified converted to seconds to match DATE_ADDED.
                    info.createdAt = System.currentTimeMillis();
                    info.path = file.getPath();
                    info.name = file.getName();
                    info.updatedAt = file.lastModified() / 1000L;
                    // getParentFile is non-null here because every collected file came from
                    // listFiles of a directory.
                    info.name2 = file.getParentFile().getName();

                    long time = Long.valueOf(ShareUtil.getMediaDuration(file.getPath()));

                    // Any positive duration is enough here, so a 500 ms file found by the scan is
                    // kept even though the cursor branch would drop it. No size check is made on
                    // this path.
                    if (time > 0) {
                        info.total = time;
                        info.count = 5;
                        info.size = ShareUtil.getFileSize(file);
                        boolean added = false;
                        int size = folderList.size();

                        for (int i = 0; i < size; i++) {
                            if (TextUtils.equals(folderList.get(i).title, info.name2)) {
                                added = true;
                                folderList.get(i).items.add(info);
                                break;
                            }
                        }

                        if (!added) {
                            ShareGroup group = new ShareGroup();
                            group.title = info.name2;
                            group.expanded = false;
                            group.items = new ArrayList<>();
                            group.items.add(info);
                            folderList.add(group);
                        }
                    }
                }
            }
        }

        // Only the items inside each group are sorted. The groups themselves stay in the order
        // they were first created.
        if (folderList.size() > 0) {
            Iterator<ShareGroup> iterator = folderList.iterator();

            while (iterator.hasNext()) {
                ShareGroup group = iterator.next();
                sortByName(group.items);
            }
        }

        // Runs last, so the UI reads folderList only after the worker has finished mutating it.
        handler.sendEmptyMessage(0);
    }

    /**
     * 异步加载视频列表
     */
    public void loadVideoList() {
        // The loading view stays up until message 0 arrives from the worker.
        showLoading();

        new Thread() {
            @Override
            public void run() {
                loadVideos();
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes: 0 load done, 1 export progress, 2 export finished, 3 delete progress, 4
        // delete finished, 5 storage full, 6 delete finished with failures. Returning false lets
        // the Handler go on to its own handleMessage.
        if (msg.what == 0) {
            hideLoading();
            refreshFolderList();
        } else if (msg.what == 1) {
            progressDialog.updateProgress(msg.arg1, msg.obj.toString());
        } else if (msg.what == 2) {
            progressDialog.cancelDialog();
            // After a full run, moveCount is the whole selection, so deleteOriginals visits every
            // selected entry.
            moveCount = selectedCount;
            showDeleteOriginalDialog();
        } else if (msg.what == 3) {
            deleteProgress.updateProgress(msg.arg1, msg.obj.toString());
        } else if (msg.what == 4) {
            deleteProgress.cancelDialog();
            finishWithResult();
        } else if (msg.what == 5) {
            showStorageNotEnough(this, msg.arg1);
        } else if (msg.what == 6) {
            deleteProgress.cancelDialog();
            showDeleteWarning();
        }

        return false;
    }

    public void sortByName(List<? extends ShareBase> categorises) {
        Collections.sort(categorises, new Comparator<ShareBase>() {
            @Override
            public int compare(ShareBase lhs, ShareBase rhs) {
                String s1 = lhs.name;
                String s2 = rhs.name;

                // Orders names with the Chinese-locale Collator, which is created anew on every
                // comparison. The comparison runs twice, and its sign is normalised to -1, 0 or 1.
                java.text.Collator comperator = java.text.Collator.getInstance(java.util.Locale.CHINESE);

                if (comperator.compare(s1, s2) < 0) {
                    return -1;
                } else if (comperator.compare(s1, s2) > 0) {
                    return 1;
                }

                return 0;
            }
        });
    }

    // ListAdapter回调
    @Override
    public void onResultReceived(ShareCollection info) {
        // The contains check keeps duplicates out of the list, so selectedCount stays equal to
        // videoList.size().
        if (!videoList.contains(info)) {
            videoList.add(info);
            selectedCount++;
            shareCount.setText("" + selectedCount);
        }
    }

    // ListAdapter回调
    @Override
    public void onResultDismissed(ShareCollection info) {
        if (videoList.contains(info)) {
            // The count only drops when the item was really in the list, so a repeated dismiss
            // cannot drive it below the list size.
            videoList.remove(info);
            selectedCount--;
            shareCount.setText("" + selectedCount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from the picker started in checkSdCardAndAdd. The flag is cleared first
        // so later stops are handled normally again.
        if (requestCode == 1) { // 外置SD卡目录授权返回
            waitingForSdPermission = false;
            if (resultCode == RESULT_OK) {
                Uri tree = data.getData();
                Logger.logError("tag", "sdCardUri Str==" + tree.toString());
                DocumentFile document = DocumentFile.fromTreeUri(this, tree);

                // A tree is accepted only when its root name equals the last segment of
                // sdCardInfo.target. For example, target /storage/CARD needs a picked root named
                // CARD; choosing a subfolder is rejected.
                if (document.getName().equals(ShareUtil.getFileName(sdCardInfo.target))) {
                    sdCardUri = tree;
                    // 获取到用户选定的文件夹的Uri,，保存起来用于之后做读写数据
                    getContentResolver().takePersistableUriPermission(tree,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // 添加文件
                    startEncrypt();
                } else {
                    ToastUtil.getInstance().show("授权目录不正确", Toast.LENGTH_SHORT);
                }
            } else {
                ToastUtil.getInstance().show("未授权", Toast.LENGTH_SHORT);
            }
        }
    }

    private void checkSdCardAndAdd() {
        sdCardInfo = ShareUtil.getSdCardInfo(getApplicationContext());

        // No card, or a writable first card file, means plain File access is enough.
        if (sdCardInfo == null || canWriteSelected()) {
            useDocumentApi = false;
        } else {
            useDocumentApi = true;
        }

        // Dialog 17 offers two choices. The left button drops the card videos and goes on with the
        // rest, and the right button opens the system tree picker and waits for onActivityResult.
        if (useDocumentApi && !hasSdCardPermission()) {
            final DialogController dialog = new DialogController(this);
            dialog.show(17, new DialogCallback() {
                @Override
                public void onLeft() {
                    dialog.cancelDialog();
                    removeUnwritableVideos();
                }

                @Override
                public void onRight() {
                    dialog.cancelDialog();
                    waitingForSdPermission = true;
                    // 申请目录访问权限, 请求权限
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 1);
                }
            });
            dialog.showSdAuth(sdCardInfo.fileName);
            dialog.showDialog();
        } else {
            startEncrypt();
        }
    }

    /**
     * 取消选择外置SD卡上无权限的视频
     */
    private void removeUnwritableVideos() {
        // 1. 从已选列表中移除
        for (int i = videoList.size() - 1; i > - 1; i--) {
            if (videoList.get(i).path.startsWith(sdCardInfo.target)) {
                videoList.get(i).enabled = false;
                videoList.remove(i);
                selectedCount--;
                shareCount.setText("" + selectedCount);
            }
        }

        // 2. 更新分组的选中状态
        for (ShareGroup group : folderList) {
            // expanded is reused here as "every item in this group is enabled", and it drives the
            // group header's check state.
            int count = group.items.size();
            group.expanded = true;

            for (int i = 0; i < count; i++) {
                if (!group.items.get(i).enabled) {
                    group.expanded = false;
                    break;
                }
            }
        }

        listAdapter.notifyDataSetChanged();
        // The pinned header is a separate view, so its check state is refreshed by hand after the
        // data change.
        int index = listView.getHeaderViewPosition();

        if (index != -1) {
            listAdapter.updateHeaderChecked(index, folderList.get(index).expanded);
        }

        // If every selected video was on the card, nothing starts and the activity stays open.
        if (videoList.size() > 0) {
            startEncrypt();
        }
    }

    private boolean hasSdCardPermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean hasPermission = false;

        // Below API 19 the check always passes. On API 19 and 20 it always fails, because
        // persisted permissions are read only from API 21.
        if (sdkVersion < 19) {
            return true;
        } else if (sdkVersion >= 21) {
            List<UriPermission> permissionList = getContentResolver().getPersistedUriPermissions();

            if (permissionList != null && permissionList.size() > 0) {
                Logger.logError("tag", "UriPermission size is " + permissionList.size());

                for (UriPermission p : permissionList) {
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, p.getUri());

                    if (documentFile != null) {
                        Logger.logError("tag", "judgeExtraSdcardPermission() DocumentFile name is " + documentFile.getName());

                        // Matches by root name in the same way as onActivityResult, and as a side
                        // effect stores the matching URI in sdCardUri for deleteOriginals.
                        if (documentFile.getName() != null && documentFile.getName().equals(ShareUtil.getFileName(sdCardInfo.target))) {
                            sdCardUri = p.getUri();
                            hasPermission = true;
                            break;
                        }
                    }
                }
            }
        }

        return hasPermission;
    }

    private void showDeleteWarning() {
        final DialogController dialog = new DialogController(this);
        // A single-button, non-cancelable notice. Confirming ends the activity with RESULT_OK.
        dialog.show(2, new DialogCallback() {
            @Override
            public void onConfirm() {
                dialog.cancelDialog();
                finishWithResult();
            }
        });
        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContent("由于系统限制，部分SD卡中的文件无法帮你删除，请手动删除。");
        dialog.setButtonTextRes(R.string.dialog_btn_yes);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showDialog();
    }

    /**
     * 加密文件,并保存
     */
    class ExportTask extends Thread {
        /**
         * totalSize is the sum of all selected sizes and bytesDone is the running sum. Together
         * they give the progress percentage.
         */
        private long totalSize;
        private long bytesDone;
        private int totalCount;
        private int processedCount;

        public ExportTask(int count) {
            this.totalCount = count;
        }

        @Override
        public void run() {
            super.run();
            int size = videoList.size();

            for (int i = 0; i < size; i++) {
                totalSize += videoList.get(i).size;
            }

            for (int i = 0; i < size; i++) {
                ShareCollection video = videoList.get(i);

                // Space is checked before each file. A shortfall ends the whole run, and message 5
                // or event 114 carries processedCount, the number of files attempted so far.
                if (!LockBoxStorage.hasEnoughSpace(video.size)) {
                    if (stopped) {
                        if (processedCount > 0) {
                            EventBus.getInstance().post(114, 1, 0, null);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.arg1 = processedCount;
                        handler.sendMessage(msg);
                    }

                    return;
                }

                String newName = video.path;
                String fileName = ShareUtil.getFileName(newName);
                String shortName = fileName;

                // 文件名过长时截短，保留后缀
                if (fileName.length() > 30) {
                    newName = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                    shortName = fileName.substring(0, 30 - newName.length()) + newName;
                }

                long time = System.currentTimeMillis();
                // The string from ShareUtil.randomNumber(2) is appended to the millisecond time,
                // and the result is parsed back into a long. That value becomes createTime and the
                // numeric tail of the stored name.
                newName = time + ShareUtil.randomNumber(2);
                time = Long.valueOf(newName);
                Logger.logError("tag", "add time==" + time);
                newName = ShareUtil.encodeName(shortName) + "_" + ShareUtil.encodeName("video") + "_" + newName;
                // Output is written as .temp and renamed to .fnkc only after toggleEncryption passes. A
                // partly written file therefore never carries the final name.
                String dst = LockBoxStorage.getVideosDir() + "/" + newName + ".temp";
                // Chosen per file, so a stop in the middle of the run sends the progress of the
                // remaining files to MainActivity.mainHandler.
                Handler mHandler = stopped ? MainActivity.mainHandler : handler;
                boolean encrypted = ShareUtil.encryptFile(1,
                        video.path, dst, mHandler, totalSize, bytesDone, processedCount + "/" + totalCount);

                if (encrypted) {
                    if (ShareUtil.toggleEncryption(dst)) {
                        File file = new File(dst);
                        String name = LockBoxStorage.getVideosDir() + "/" + newName + ".fnkc";

                        // Only a successful rename leads to a thumbnail, a record and a movedPaths
                        // entry. A failure at any earlier step still counts as processed.
                        if (file.renameTo(new File(name))) {
                            ImageRequest request = new ImageRequest();
                            request.path = video.path;
                            request.width = 300;
                            request.height = 300;
                            request.cacheKey = request.path;
                            request.cacheInMemory = false;
                            request.type = 5;
                            // A 300x300 bitmap is not cached in memory. When it is non-null, it is
                            // saved under the same base name in the thumbnails dir and then passed
                            // through toggleEncryption.
                            Bitmap bitmap = ImageLoader.getInstance().loadBitmap(request);

                            if (bitmap != null) {
                                String toFile = LockBoxStorage.getThumbnailsDir()
                                        + "/" + newName + ".fnkc";
                                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

                                if (video.path.toLowerCase().endsWith("png")) {
                                    format = Bitmap.CompressFormat.PNG;
                                }

                                if (ShareUtil.saveBitmap(toFile, bitmap, format, 0)) {
                                    ShareUtil.toggleEncryption(toFile);
                                }
                            }

                            // 记录加密文件信息
                            BoxFileItem item = new BoxFileItem();
                            // dataId is the base name without an extension, so `dataId + ".fnkc"`
                            // locates both the video file and its thumbnail.
                            item.dataId = newName;
                            item.name = fileName;
                            item.path = video.path;
                            item.type = 2;
                            item.duration = "" + video.total;
                            item.createTime = time;
                            item.fileSize = video.size;
                            // Inserted at the front of the list that startEncrypt reset, so the
                            // newest file comes first.
                            AppState.selectedBoxItems.add(0, item);
                            EncryptInfoDao.getInstance().insert(item);
                            movedPaths.add(video.path);
                        }
                    }
                }

                processedCount++;
                Message m = new Message();
                m.what = 1;
                bytesDone += video.size;
                // For example, with a totalSize of 300 MB, bytesDone reaches 100 MB after the
                // first 100 MB file, giving 33.
                m.arg1 = (int) (bytesDone * 100 / totalSize);
                m.obj = processedCount + "/" + totalCount;
                mHandler.sendMessage(m);
            }

            // A stopped run reports the final counts through event 111. Otherwise message 2
            // follows after 500 ms so the last progress update shows first.
            if (stopped) {
                EventBus.getInstance().post(111, processedCount, totalCount, "encrypt");
            } else {
                handler.sendEmptyMessageDelayed(2, 500);
            }
        }
    }

    private void startEncrypt() {
        // Cleared on every run, so the list holds only the items added by this run.
        AppState.selectedBoxItems = new ArrayList<>();
        progressDialog = new DialogController(this);
        // Type 13 is the progress dialog. It is non-cancelable, and the task gets the current
        // selectedCount as its total.
        progressDialog.show(13, new DialogCallback() {

        });
        progressDialog.clearProgress();
        progressDialog.setTitle("将文件移动到保险箱");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.showDialog();
        progressDialog.updateProgress(0, "0/" + selectedCount);

        new ExportTask(selectedCount).start();
    }

    private void finishWithResult() {
        // RESULT_OK tells the caller that items were added.
        setResult(RESULT_OK);
        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
    }

    public void showStorageNotEnough(BaseActivity activity, final int count) {
        if (progressDialog !=null && progressDialog.isShowing()) {
            progressDialog.cancelDialog();
        }

        // count is how many files were attempted before space ran out. Storing it in moveCount
        // limits deletion to that leading part of videoList. With count 0, both buttons only close
        // the dialog and the activity stays open.
        moveCount = count;
        final DialogController dialog = new DialogController(activity);
        dialog.show(2, new DialogCallback() {
            @Override
            public void onCancel() {
                dialog.cancelDialog();
                if (count > 0) {
                    showDeleteOriginalDialog();
                }
            }

            @Override
            public void onConfirm() {
                dialog.cancelDialog();
                if (count > 0) {
                    showDeleteOriginalDialog();
                }
            }
        });
        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContentTextRes(R.string.dialog_content_box_storage_not_enough);
        dialog.setButtonTextRes(R.string.dialog_btn_i_konw);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showDialog();
    }

    private void showDeleteOriginalDialog() {
        final DialogController dialog = new DialogController(this);
        dialog.show(1, new DialogCallback() {
            @Override
            public void onLeft() {
                dialog.cancelDialog();
                finishWithResult();
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                deleteOriginals();
            }
        });
        dialog.setTitle("文件已添加到保险箱");
        dialog.setLeftButtonText("我自己处理");
        dialog.setRightButtonText("帮我删除");
        // The message reports moveCount, which is the number of entries deleteOriginals will
        // visit.
        dialog.setContent("已将" + moveCount + "个文件添加到保险箱，建议立刻删除原文件，保护隐私，节省内存。");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showDialog();
    }

    private void deleteOriginals() {
        deleteProgress = new DialogController(this);
        deleteProgress.show(13, new DialogCallback() {

        });
        // Progress is reset here rather than cleared as in startEncrypt.
        deleteProgress.resetProgress();
        deleteProgress.setCancelable(false);
        deleteProgress.setCanceledOnTouchOutside(false);
        deleteProgress.showDialog();

        new Thread() {
            @Override
            public void run() {
                int count = 0;
                boolean hasFail = false;

                // Visits the first moveCount entries of videoList. An entry is deleted only if its
                // file exists and it is in movedPaths, so files that failed to encrypt are kept.
                for (int i = 0; i < moveCount; i++) {
                    final String value = videoList.get(i).path;
                    final File file = new File(value);
                    // 直接文件路径删除
                    if (file.exists() && movedPaths.contains(value)) {
                        // A writable file is deleted directly. hasFail is set only by the
                        // DocumentFile branch.
                        if (file.canWrite()) {
                            file.delete();
                        } else {
                            if (useDocumentApi && value.startsWith(sdCardInfo.target)) {
                                // Builds the path relative to the card root. For example, target
                                // /storage/CARD and value /storage/CARD/Movies/a.mp4 give
                                // Movies/a.mp4.
                                final String path = value.replace(sdCardInfo.target + "/", "");
                                DocumentFile documentFile = ShareUtil.findDocumentFile(getApplicationContext(),
                                        path, sdCardUri);

                                if (documentFile != null && documentFile.delete()) {
                                    Logger.logError("tag", "documentUri delete ok");
                                } else {
                                    Logger.logError("tag", "documentUri delete fail");
                                    hasFail = true;
                                }
                            }
                        }

                        // Asks the media scanner to rescan the path so the media table can update
                        // its entry.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                    }

                    count++;

                    if (!stopped) {
                        Message msg = new Message();
                        msg.what = 3;
                        // For example, the first of 4 entries gives 25.
                        msg.arg1 = count * 100 / moveCount;
                        msg.obj = count + "/" + moveCount;
                        handler.sendMessage(msg);
                    } else {
                        EventBus.getInstance().post(
                                112, count, moveCount, null);
                    }
                }

                // The 500 ms delay lets the final progress show before message 6 (some failures)
                // or message 4 finishes. A stopped run posts event 113 instead.
                if (!stopped) {
                    if (hasFail) {
                        handler.sendEmptyMessageDelayed(6, 500);
                    } else {
                        handler.sendEmptyMessageDelayed(4, 500);
                    }
                } else {
                    EventBus.getInstance().post(
                            113, count, moveCount, null);
                }
            }
        }.start();
    }

    /**
     * 已选文件中第一个位于外置SD卡上的文件是否可写，没有这类文件时返回true
     */
    private boolean canWriteSelected() {
        // Without a card, the result is true and plain File access is used.
        if (sdCardInfo != null) {
            int size = videoList.size();

            for (int i = 0; i < size; i++) {
                final String value = videoList.get(i).path;

                if (value.startsWith(sdCardInfo.target)) {
                    File file = new File(value);

                    if (file.canWrite()) {
                        Logger.logError("tag", "extraSdCard file can write path--->" + value);
                    } else {
                        Logger.logError("tag", "extraSdCard file can not write path--->" + value);
                        return false;
                    }

                    // Stops after the first selected file on the card, so later card files are not
                    // checked.
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public void onConfirm() {
        // RESULT_CANCELED tells the caller that nothing was added from this screen.
        setResult(RESULT_CANCELED);
        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        // Runs the same teardown as onStop but does not post 108 again.
        if (108 == type) {
            stopped = true;
            EventBus.getInstance().unregister(this);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancelDialog();
            }

            if (deleteProgress != null && deleteProgress.isShowing()) {
                deleteProgress.cancelDialog();
            }
            ActivityUtil.finishActivity(this);
        }
    }
}
