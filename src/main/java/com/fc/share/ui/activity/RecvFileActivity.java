/*
 * Shows the received files of one kind, chosen by the "type" extra (1 to 5), as day groups in an
 * expandable list, and lets the user select and delete them. loadRecords scans the save directory
 * for that kind on a worker thread into a fresh TransferRecordGroups, then handler message 1 shows
 * the list on the UI thread. The manage button steps through selectMode: enter edit mode, select
 * all, deselect all. Delete runs removeDeletedRecords on another worker thread, which posts
 * message 2 for each removed file and message 3 when done. While the ViewFileDelete folder view is
 * visible, selecting, counting and deleting go to that view instead of the list.
 */
package com.fc.share.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.PauseOnScrollListener;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.transferrecord.RecordFile;
import com.fc.share.ui.activity.transferrecord.RecordList;
import com.fc.share.ui.activity.transferrecord.RecvFileAdapter;
import com.fc.share.ui.activity.transferrecord.TransferRecordGroups;
import com.fc.share.ui.activity.transferrecord.ViewFileDelete;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecvFileActivity extends BaseActivity implements Handler.Callback {

    private ExpandableListView listView;
    private TextView noDataText;
    private ImageView backButton;
    private TextView titleText;
    /**
     * Public, like fileCountText, deleteButton, editMode and selectedCount, so code outside this
     * class can read or change them.
     */
    public TextView manageButton;
    private RecvFileAdapter adapter;
    private Handler handler;
    private TransferRecordGroups records;

    private RelativeLayout deleteBar;
    public TextView fileCountText;
    public TextView deleteButton;
    private ImageView closeDeleteButton;
    /**
     * 0 means not editing, 1 means the next manage press selects all, and 2 means it deselects
     * all. onStateChanged moves it between 1 and 2 as single items are checked.
     */
    private int selectMode = 0;

    public boolean editMode = false;
    /**
     * Number of checked items. It is the divisor of the progress percentage in handleMessage, and
     * onStateChanged compares it with totalCount.
     */
    public int selectedCount = 0;

    private ClickHandler clickHandler;
    /**
     * 1 to 5. It picks the title, the save directory, the scan method and which list of records is
     * shown, cleared or deleted from: 1 allRecords, 2 uploadRecords, 3 downloadRecords, 4
     * runningRecords, 5 finishedRecords.
     */
    private int recordType; 

    private DialogController deleteProgress;
    /**
     * Counted up by removeDeletedRecords for each checked record and reset to 0 only when the
     * manage button enters edit mode.
     */
    private int deletedCount;
    /**
     * Item count fixed on entering edit mode; reaching it with selectedCount switches the manage
     * button to deselect-all.
     */
    private int totalCount;

    private ViewFileDelete fileDeleteView;

    /**
     * Routes all header and delete-bar clicks by view id. The title text also uses this listener,
     * but its id has no case.
     */
    class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_back:
                    handleBack();
                    break;

                case R.id.closeDelete:
                    exitEditMode(true);
                    break;

                case R.id.manager:
                    // The manage button acts on the current selectMode. deletedCount is zeroed
                    // here, so a new edit session's progress starts from 0.
                    switch (selectMode) {
                        case 0:
                            enterEditMode();
                            deletedCount = 0;
                            selectMode = 1;
                            break;

                        case 1:
                            selectAll();
                            break;

                        case 2:
                            deselectAll();
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.delete:
                    showDeleteDialog();
                    break;

                default:
                    break;
            }

        }

    }

    private DialogController shareProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_recv_file);
        // Views and the handler must exist before readIntent starts loading, because the loader
        // thread posts to the handler as soon as it finishes.
        initViews5();
        readIntent();
    }

    private void initViews5() {
        noDataText = (TextView)findViewById(R.id.noData);
        // Kept invisible until a list finishes loading and turns out to be empty.
        noDataText.setVisibility(View.INVISIBLE);

        fileDeleteView = (ViewFileDelete)findViewById(R.id.viewFileDelete);
        // The folder view gets a reference to this activity. Whether it is visible is what later
        // decides if selection and deletion act on it or on the list.
        fileDeleteView.setVisibility(View.INVISIBLE);
        fileDeleteView.setActivity(this);

        manageButton = (TextView)findViewById(R.id.manager);
        manageButton.setVisibility(View.INVISIBLE);
        deleteBar = (RelativeLayout)findViewById(R.id.deleteRL);
        fileCountText = (TextView)findViewById(R.id.fileNumber);
        deleteButton = (TextView)findViewById(R.id.delete);
        closeDeleteButton = (ImageView)findViewById(R.id.closeDelete);
        deleteBar.setVisibility(View.GONE);
        backButton = (ImageView)findViewById(R.id.title_back);
        titleText = (TextView)findViewById(R.id.title_text);
        listView = (ExpandableListView)findViewById(R.id.listViewFile);
        adapter = new RecvFileAdapter(this);
        listView.setAdapter(adapter);

        // Groups stay expanded; clicking a group header does nothing
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        clickHandler = new ClickHandler();
        backButton.setOnClickListener(clickHandler);
        titleText.setOnClickListener(clickHandler);
        manageButton.setOnClickListener(clickHandler);
        closeDeleteButton.setOnClickListener(clickHandler);
        deleteButton.setOnClickListener(clickHandler);

        // Handler built on the UI thread with this activity as callback. Background threads post
        // only message codes through it.
        handler = new Handler(this);
    }

    private void readIntent() {
        Intent intent = getIntent();
        // With no "type" extra, the screen shows received apps (type 2).
        recordType = intent.getIntExtra("type", 2);
        titleText.setText(getTypeTitle());
        loadRecords();
    }

    /**
     * Plain title for the current type. Once loaded, the item count is appended in parentheses,
     * such as "收到图片 (12)". An unknown type gives an empty title.
     */
    private String getTypeTitle() {
        switch (recordType) {
            case 1:
                return "收到文件";
            case 2:
                return "收到应用";
            case 3:
                return "收到图片";
            case 4:
                return "收到音乐";
            case 5:
                return "收到视频";
            default:
                return "";
        }
    }

    /**
     * The loading indicator stays up until handleMessage gets message 1.
     */
    private void loadRecords() {
        showLoading();
        new Thread(){
            @Override
            public void run() {
                super.run();
                // A fresh TransferRecordGroups replaces the old one on each load. Only the list
                // that matches recordType is filled by loadAllRecords.
                records = new TransferRecordGroups();
                records.uploadRecords = new ArrayList<RecordList>();
                records.allRecords = new ArrayList<RecordList>();
                records.runningRecords = new ArrayList<RecordList>();
                records.downloadRecords = new ArrayList<RecordList>();
                records.finishedRecords = new ArrayList<RecordList>();

                loadAllRecords();

                handler.sendEmptyMessage(1);
            };
        }.start();
    }

    /**
     * Back closes the innermost open layer first: the delete bar, then the folder view. Only when
     * neither is open does it finish the activity.
     */
    private void handleBack() {
        if(deleteBar.getVisibility() == View.VISIBLE) {
            exitEditMode(true);
        }
        else {
            boolean isEdit = fileDeleteView.getVisibility() == View.VISIBLE;
            if(isEdit) {
                // Leaving the folder view re-enables the manage button before the view steps back.
                setManageEnabled(true);
                fileDeleteView.goBack();
            }
            else {
                ActivityUtil.finishActivity(RecvFileActivity.this);
            }
        }
    }

    /**
     * Binds the list for recordType to the adapter, expands every day group and hides any folder
     * view. An empty list shows the no-data text and disables manage. Otherwise it returns to the
     * list and enables manage. For an unknown type it returns without changing any view.
     */
    private void showCurrentList() {
        switch (recordType) {
            case 1:
                listView.setVisibility(View.VISIBLE);
                adapter.setGroups(records.allRecords);
                expandAllGroups();
                manageButton.setVisibility(View.VISIBLE);

                if(fileDeleteView.getVisibility() == View.VISIBLE) {
                    fileDeleteView.setVisibility(View.INVISIBLE);
                }

                if(records.allRecords.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    setManageEnabled(false);
                    return;
                }
                break;

            case 2:
                listView.setVisibility(View.VISIBLE);
                adapter.setGroups(records.uploadRecords);
                expandAllGroups();
                manageButton.setVisibility(View.VISIBLE);

                if(fileDeleteView.getVisibility() == View.VISIBLE) {
                    fileDeleteView.setVisibility(View.INVISIBLE);
                }

                if(records.uploadRecords.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    setManageEnabled(false);
                    return;
                }
                break;
            case 3:
                listView.setVisibility(View.VISIBLE);
                adapter.setGroups(records.downloadRecords);
                expandAllGroups();
                manageButton.setVisibility(View.VISIBLE);

                if(fileDeleteView.getVisibility() == View.VISIBLE) {
                    fileDeleteView.setVisibility(View.INVISIBLE);
                }

                if(records.downloadRecords.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    setManageEnabled(false);
                    return;
                }
                break;

            case 4:
                listView.setVisibility(View.VISIBLE);
                adapter.setGroups(records.runningRecords);
                expandAllGroups();
                manageButton.setVisibility(View.VISIBLE);

                if(fileDeleteView.getVisibility() == View.VISIBLE) {
                    fileDeleteView.setVisibility(View.INVISIBLE);
                }

                if(records.runningRecords.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    setManageEnabled(false);
                    return;
                }
                break;

            case 5:
                listView.setVisibility(View.VISIBLE);
                adapter.setGroups(records.finishedRecords);
                expandAllGroups();
                manageButton.setVisibility(View.VISIBLE);

                if(fileDeleteView.getVisibility() == View.VISIBLE) {
                    fileDeleteView.setVisibility(View.INVISIBLE);
                }

                if(records.finishedRecords.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    setManageEnabled(false);
                    return;
                }
                break;

            default:
                return;
        }

        // Reached only when the chosen list has at least one group.
        noDataText.setVisibility(View.INVISIBLE);
        setManageEnabled(true);
    }

    /**
     * Shows the delete bar with delete disabled and the count hidden until something is checked.
     * It also hides back and makes the title text unclickable.
     */
    private void enterEditMode() {
        editMode = true;
        selectedCount = 0;
        titleText.setClickable(false);
        backButton.setVisibility(View.INVISIBLE);
        deleteBar.setVisibility(View.VISIBLE);
        setDeleteEnabled(false);
        fileCountText.setVisibility(View.INVISIBLE);
        manageButton.setText("全选");

        // totalCount comes from whichever view is showing: the file count of the open folder, or
        // the record count for recordType in the list.
        if(fileDeleteView.getVisibility() == View.VISIBLE) {
            totalCount = fileDeleteView.getFileNumber();
        }
        else {
            totalCount = records.getItemCount(recordType);
        }

    }

    /**
     * Needed after each setGroups, because group clicks are swallowed and the user cannot expand
     * groups by hand.
     */
    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();
        for(int k=0 ; k < groupCount ; k++) {
            listView.expandGroup(k);
        }
    }

    private void showDeleteDialog() {
        final DialogController dialog = new DialogController(this);
        // Only the right button deletes. The left button and back just close the dialog.
        dialog.show(4, new DialogCallback() {

            @Override
            public void onLeft() {
                dialog.cancelDialog();
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                deleteSelected();
            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });

        // The confirm content is set after show(4, ...) and before showDialog, so it is in place
        // before the dialog appears.
        dialog.showDeleteConfirm();

        dialog.showDialog();
    }

    /**
     * In the folder view, deletion is handed to that view and no progress dialog is shown.
     * Otherwise a modal progress dialog that cannot be cancelled covers the worker thread until
     * message 3 closes it.
     */
    private void deleteSelected() {
        if(fileDeleteView.getVisibility() == View.VISIBLE) {
            fileDeleteView.deleteSelected();
            return;
        }

        deleteProgress = new DialogController(this);
        // Callback has no overrides, because the dialog cannot be dismissed by the user.
        deleteProgress.show(13, new DialogCallback() {});
        deleteProgress.resetProgress();
        deleteProgress.setCancelable(false);
        deleteProgress.setCanceledOnTouchOutside(false);
        deleteProgress.showDialog();

        new Thread(){
            @Override
            public void run() {
                super.run();
                switch (recordType) {
                    case 1:
                        removeDeletedRecords(records.allRecords);
                        break;
                    case 2:
                        removeDeletedRecords(records.uploadRecords);
                        break;
                    case 3:
                        removeDeletedRecords(records.downloadRecords);
                        break;
                    case 4:
                        removeDeletedRecords(records.runningRecords);
                        break;
                    case 5:
                        removeDeletedRecords(records.finishedRecords);
                        break;
                }

                // Sent even if nothing matched, so the progress dialog is always closed and the
                // list refreshed.
                handler.sendEmptyMessage(3);
            };
        }.start();
    }

    /**
     * Walks groups and their records from the end, so remove(i) and remove(k) never shift an index
     * not yet visited. A group emptied by the deletions is dropped from the list.
     */
    private void removeDeletedRecords(List<RecordList> list) {
        for(int k = list.size()-1 ; k>-1 ; k--) {
            RecordList recordList = list.get(k);
            for(int i = recordList.records.size()-1 ; i>-1 ; i--) {
                RecordFile record = recordList.records.get(i);

                if(record.checked) {
                    deletedCount++;

                    // The record is removed from the list even if its file no longer exists on
                    // disk.
                    File file = new File(record.path);
                    if(file.exists()) {
                        deleteRecursively(file);
                        // Only groups built with sortMode 3, which scanImages uses, ask the media
                        // scanner to rescan the deleted path.
                        if(recordList.sortMode == 3) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"  + file.getAbsolutePath())));
                        }
                    }

                    recordList.records.remove(i);
                    // One progress update per removed record. With 4 selected, the third one shows
                    // 3*100/4 = 75 and "3/4".
                    handler.sendEmptyMessage(2);
                }
            }

            if(recordList.records.size() < 1) {
                list.remove(k);
            }
        }
    }

    /**
     * Deletes children before their directory, because File.delete does not remove a directory
     * that still has entries.
     */
    public void deleteRecursively(File file) {
        if( file.exists() ) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();
                for(File child : files) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }

    }

    /**
     * Runs on the UI thread after deletion. It updates the title count and redraws the list. An
     * emptied list leaves edit mode with manage disabled and shows the no-data text. Otherwise
     * edit mode ends with manage enabled.
     */
    private void refreshCurrentList() {
        titleText.setText(getTypeTitle() + " (" + records.getItemCount(recordType) + ")");

        switch (recordType) {
            case 1:
                adapter.notifyDataSetChanged();
                if(records.allRecords.size() == 0) {
                    exitEditMode(false);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    return;
                }
                break;
            case 2:
                adapter.notifyDataSetChanged();
                if(records.uploadRecords.size() == 0) {
                    exitEditMode(false);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    return;
                }
                break;
            case 3:
                adapter.notifyDataSetChanged();
                if(records.downloadRecords.size() == 0) {
                    exitEditMode(false);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    return;
                }
                break;
            case 4:
                adapter.notifyDataSetChanged();
                if(records.runningRecords.size() == 0) {
                    exitEditMode(false);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    return;
                }
                break;
            case 5:
                adapter.notifyDataSetChanged();
                if(records.finishedRecords.size() == 0) {
                    exitEditMode(false);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_data_transfer_no_file);
                    return;
                }
                break;
            default:
                return;
        }

        exitEditMode(true);
    }

    /**
     * Runs on the loader thread. Type 1 keeps the order the top-level listing gave. The other
     * types sort their list after scanning. Any other recordType scans nothing.
     */
    public void loadAllRecords() {

        if(recordType == 1) {
            scanFiles(ShareUtil.getSaveDir(1));
        }
        else if(recordType == 2) {
            scanApps(ShareUtil.getSaveDir(2));
            records.sortRecords(records.uploadRecords);
        }
        else if(recordType == 4) {
            scanMusic(ShareUtil.getSaveDir(4));
            records.sortRecords(records.runningRecords);
        }
        else if(recordType == 5) {
            scanVideos(ShareUtil.getSaveDir(5));
            records.sortRecords(records.finishedRecords);
        }
        else if(recordType == 3) {
            scanImages(ShareUtil.getSaveDir(3));
            records.sortRecords(records.downloadRecords);
        }
    }

    private void scanVideos(String path) {
        List<File> videos = new ArrayList<>();
        File target = new File(path);
        // Category code 6 in FileCategory.getCategory selects the files gathered here. Music,
        // images and apps use codes 4, 5 and 3.
        collectFilesByType(videos, target, 6);

        if(videos.size() > 0) {
            for(File video : videos) {
                RecordFile record = buildRecord(video);

                addRecord(video.lastModified(), record, 5);
            }
        }
    }

    private void scanMusic(String path) {
        List<File> musics = new ArrayList<>();
        File target = new File(path);
        collectFilesByType(musics, target, 4);

        if(musics.size() > 0) {
            for(File music : musics) {
                RecordFile record = buildRecord(music);

                addRecord(music.lastModified(), record, 4);
            }
        }
    }

    private void scanImages(String path) {
        List<File> images = new ArrayList<>();
        File target = new File(path);
        collectFilesByType(images, target, 5);

        if(images.size() > 0) {
            for(File image : images) {
                RecordFile record = buildRecord(image);

                addRecord(image.lastModified(), record, 3);
            }
        }
    }

    /**
     * Unlike the other scans, this one does not recurse: each top-level entry, folders included,
     * becomes one record.
     */
    private void scanFiles(String path) {
        File parent = new File(path);
        File[] files = parent.listFiles();
        if(files != null && files.length > 0) {
            for(File file : files) {
                RecordFile record = buildRecord(file);
                com.fc.share.util.Logger.logDebug("RecvFileActivity", "savePath==" + record.path);
                // The entry whose path ends in the contact folder gets a fixed display name
                // instead of its file name.
                if(record.path.endsWith("Kestrel/files/contact")) {
                    record.name = "联系人";
                }

                addRecord(file.lastModified(), record, 1);
            }
        }
    }

    private void scanApps(String path) {
        List<File> apks = new ArrayList<>();
        File target = new File(path);
        collectFilesByType(apks, target, 3);

        if(apks.size() > 0) {
            for(File apk : apks) {
                String appLabel = ShareUtil.getApkLabel(getApplicationContext(), apk.getPath());
                // APKs whose label cannot be read are left out. For apps, the extension field
                // carries the package name.
                if(TextUtils.isEmpty(appLabel)) {
                    continue;
                }
                RecordFile record = buildRecord(apk);
                record.extension = ShareUtil.getApkPackageName(getApplicationContext(), apk.getPath());

                addRecord(apk.lastModified(), record, 2);
            }
        }
    }

    // Recursively collects the files whose category matches fileType
    private void collectFilesByType(List<File> list, File target, int fileType) {
        File[] files = target.listFiles();
        if(files != null && files.length > 0) {
            for(File file : files) {
                if(file.isDirectory()) {
                    collectFilesByType(list, file, fileType);
                }
                else if(FileCategory.getCategory(file.getName()) == fileType) {
                    list.add(file);
                }
            }
        }
    }

    // Adds the record to the list of its day, creating that list if needed
    private void addRecord(long lastModified, RecordFile record, int sortMode) {
        String label = ShareUtil.formatDate(lastModified / 1000, "yyyy年MM月dd日");
        // sortMode selects the list in records that records.getRecords returns. It is also stored
        // in a new group, where removeDeletedRecords checks it.
        int count = records.getRecordCount(sortMode);
        boolean added = false;
        for(int i = 0 ; i < count ; i++) {
            if(records.getRecords(sortMode).get(i).label.equals(label)) {
                records.getRecords(sortMode).get(i).records.add(record);
                added = true;
                break;
            }
        }

        if(!added) {
            RecordList recordList = new RecordList();
            recordList.timestamp = lastModified;
            recordList.label = label;
            recordList.sortMode = sortMode;
            recordList.records = new ArrayList<>();
            recordList.records.add(record);
            records.getRecords(sortMode).add(recordList);
        }
    }

    /**
     * For a folder, fileType is 1 and progress holds its number of direct entries, with no size.
     * For a plain file, fileType is 0 and size is filled. extension starts empty; scanApps
     * overwrites it.
     */
    private RecordFile buildRecord(File file) {
        RecordFile recordFile = new RecordFile();
        recordFile.modifiedTime = file.lastModified();
        recordFile.extension = "";
        recordFile.name = file.getName();
        recordFile.progress = 0;
        recordFile.path = file.getPath();
        if(file.isDirectory()) {
            recordFile.fileType = 1;
            recordFile.progress = file.listFiles().length;
        }
        else {
            recordFile.fileType = 0;
            recordFile.size = ShareUtil.getFileSize(file);
        }
        return recordFile;
    }

    /**
     * Adds value, such as +1 or -1, to the checked count, then updates the controls. Example with
     * totalCount 5: reaching 5 shows "取消全选" and selectMode 2; dropping back to 4 shows "全选" and
     * selectMode 1. Below 1, delete is disabled and the count is hidden.
     */
    public void onStateChanged(int value) {
        selectedCount = selectedCount + value;
        if(selectedCount < 1) {
            manageButton.setText("全选");
            selectMode = 1;
            setDeleteEnabled(false);
            fileCountText.setText("" + selectedCount);
            fileCountText.setVisibility(View.INVISIBLE);
        }
        else {
            if(totalCount == selectedCount) {
                manageButton.setText("取消全选");
                selectMode = 2;
            }
            else {
                manageButton.setText("全选");
                selectMode = 1;
            }
            setDeleteEnabled(true);
            fileCountText.setText("" + selectedCount);
            if(fileCountText.getVisibility() != View.VISIBLE) {
                fileCountText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the list for the folder view and loads the given folder into it. hideFolderView swaps
     * them back.
     */
    public void showFolderView(String folder) {
        fileDeleteView.setVisibility(View.VISIBLE);
        fileDeleteView.setData(folder);
        listView.setVisibility(View.INVISIBLE);
    }

    /**
     * Disabled buttons stay visible but are made unclickable and drawn at half opacity.
     * setDeleteEnabled does the same for delete.
     */
    public void setManageEnabled(boolean enabled) {
        if(enabled) {
            manageButton.setClickable(true);
            manageButton.setAlpha(1.0f);
        }
        else {
            manageButton.setClickable(false);
            manageButton.setAlpha(0.5f);
        }
    }

    public void setDeleteEnabled(boolean enabled) {
        if(enabled) {
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1.0f);
        }
        else {
            deleteButton.setClickable(false);
            deleteButton.setAlpha(0.5f);
        }
    }

    /**
     * enabled only sets whether manage stays clickable. Empty lists pass false. Leaving edit mode
     * resets the selection state and unchecks items in whichever view is showing.
     */
    public void exitEditMode(boolean enabled) {
        editMode = false;
        selectedCount = 0;
        backButton.setVisibility(View.VISIBLE);
        titleText.setClickable(true);
        selectMode = 0;
        deleteBar.setVisibility(View.GONE);
        manageButton.setText("管理");
        setManageEnabled(enabled);

        boolean isEdit = fileDeleteView.getVisibility() == View.VISIBLE;
        if(isEdit) {
            fileDeleteView.clearSelection();
        }
        else {
            switch (recordType) {
                case 1:
                    setGroupsChecked(records.allRecords, false);
                    break;
                case 2:
                    setGroupsChecked(records.uploadRecords, false);
                    break;
                case 3:
                    setGroupsChecked(records.downloadRecords, false);
                    break;
                case 4:
                    setGroupsChecked(records.runningRecords, false);
                    break;
                case 5:
                    setGroupsChecked(records.finishedRecords, false);
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts only when checking. When unchecking, it leaves selectedCount unchanged, so callers
     * zero it first.
     */
    private void setGroupsChecked(List<RecordList> list, boolean b) {
        for(RecordList recordList : list) {
            for(RecordFile record : recordList.records) {
                record.checked = b;
                if(b) {
                    selectedCount++;
                }
            }
        }
    }

    /**
     * selectedCount is zeroed before the count is rebuilt, so items checked earlier are not
     * counted twice. The folder view reports its own count.
     */
    public void selectAll() {
        selectMode = 2;
        manageButton.setText("取消全选");
        setDeleteEnabled(true);

        selectedCount = 0;

        boolean selectFolder = fileDeleteView.getVisibility() == View.VISIBLE;
        if(selectFolder) {
            selectedCount = fileDeleteView.selectAll();
        }
        else {
            setCurrentChecked(true);
            adapter.notifyDataSetChanged();
        }

        if(fileCountText.getVisibility() != View.VISIBLE) {
            fileCountText.setVisibility(View.VISIBLE);
        }
        fileCountText.setText("" + selectedCount);
    }

    private void setCurrentChecked(boolean b) {
        switch (recordType) {
            case 1:
                setGroupsChecked(records.allRecords, b);
                break;
            case 2:
                setGroupsChecked(records.uploadRecords, b);
                break;
            case 3:
                setGroupsChecked(records.downloadRecords, b);
                break;
            case 4:
                setGroupsChecked(records.runningRecords, b);
                break;
            case 5:
                setGroupsChecked(records.finishedRecords, b);
                break;
        }
    }

    public void deselectAll() {
        selectMode = 1;
        manageButton.setText("全选");
        setDeleteEnabled(false);

        selectedCount = 0;
        fileCountText.setText("");
        fileCountText.setVisibility(View.INVISIBLE);

        boolean deselectFolder = fileDeleteView.getVisibility() == View.VISIBLE;
        if(deselectFolder) {
            fileDeleteView.deselectAll();
        }
        else {
            setCurrentChecked(false);
            adapter.notifyDataSetChanged();
        }
    }

    public void hideFolderView() {
        fileDeleteView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the UI thread. Code 1 ends loading, 2 updates delete progress, and 3 ends
        // deletion.
        switch (msg.what) {
            case 1:
                hideLoading();
                titleText.setText(getTypeTitle() + " (" + records.getItemCount(recordType) + ")");
                showCurrentList();
                break;
            case 2:
                deleteProgress.updateProgress(deletedCount*100/selectedCount, deletedCount + "/" + selectedCount);
                break;
            case 3:
                deleteProgress.cancelDialog();
                refreshCurrentList();
                break;
            case 4:
                shareProgress.stopAnimation();
                shareProgress.cancelDialog();
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same layered path as the title back button and is
        // always consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
