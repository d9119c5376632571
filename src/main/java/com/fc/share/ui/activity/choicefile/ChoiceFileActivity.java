/*
 * Runs a five-page picker (files, apps, pictures, videos, music) in which the user builds a set of
 * items to share. Pages report each check or uncheck through the listener callbacks here, which
 * update one of six lists in the global AppState.shareDataSet, the local selectedItems list and
 * the selectedCount counter, then redraw the counter and send button through refreshCountView.
 * Tapping the counter sums sizes on a worker thread and hands off to handleMessage on the UI
 * thread, which shows a dialog listing the selection; removing a row there dispatches on the
 * item's count type code back to the matching uncheck callback. The send button and back key
 * either lead to hotspot creation after permission checks or return to TransferDoorActivity,
 * depending on the "from" extra held in fromSource.
 */
package com.fc.share.ui.activity.choicefile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.UiItemGroups;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.activity.connect.CreateApActivity;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.view.OnSelectListener;
import com.fc.share.ui.view.ViewPagerTitle;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.AdManager;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoiceFileActivity extends BaseActivity implements Handler.Callback, EventListener,
        OnConfirmListener {
    /**
     * Shows the formatted selection count; it is clickable only while selectedCount is above zero.
     */
    private TextView fileCountView;
    private DialogController choiceDialog;
    private Handler handler;
    /**
     * Total bytes of the selection, rebuilt by computeSizesAndNotify and refreshSelectionInfo and
     * reduced row by row in removeSelectedAt.
     */
    private long selectedSize;
    /**
     * Flat list of every selected item, read by the list dialog; its own monitor guards it because
     * the size worker thread iterates it.
     */
    private List<ShareBase> selectedItems;
    /**
     * Running total of entries across the six AppState.shareDataSet lists; each add or remove
     * callback changes it by one, and adding a folder also subtracts the entries it absorbs.
     */
    private int selectedCount;
    private TextView sendView;
    /**
     * Caller tag from the "from" extra; "main" and "transferDoor" pick different send and confirm
     * paths, and it is compared with equals, so the extra must be present.
     */
    private String fromSource;
    private ViewTitle titleView;
    private ViewPagerTitle pagerTitle;
    private ViewPager viewPager;
    private ArrayList<View> pages;
    private ViewPageFile filePage;
    private ViewPageApp appPage;
    private ViewPagePicture picturePage;
    private int[] titleResIds;
    private ViewPageVideo videoPage;
    private ViewPageMusic musicPage;
    public boolean resumed;
    /**
     * Folder and URL list last handed to GalleryActivity, kept so onActivityResult can match the
     * returned check array back to media items.
     */
    private ShareGroup galleryData;
    private ArrayList<String> imageUrls;
    /**
     * One flag per page in pager order; 1 means that page's setData has already run, so loadPage
     * loads each page only once.
     */
    private int[] loadedFlags = new int[] {0, 0, 0, 0, 0};
    private String countFormat;
    private ColorStateList selectedColors;
    private int grayColor;

    /**
     * Posts event 108 with 1 and asks the picture, music and video pages to refresh; the null
     * checks cover a resume that comes before the pages exist.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        EventBus.getInstance().post(108, 1, 0, null);
        if (picturePage != null) {
            picturePage.scheduleRefresh();
        }
        if (musicPage != null) {
            musicPage.scheduleRefresh();
        }
        if (videoPage != null) {
            videoPage.scheduleRefresh();
        }
    }

    /**
     * Posts event 108 with 0 only when ForegroundChecker reports the whole app is no longer in
     * front, so moving to another screen of the same app posts nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Moves the tab strip highlight to the given page index without changing the pager.
     */
    public void onStateChanged(int newPosition) {
        pagerTitle.selectItem(newPosition);
    }

    /**
     * Event 104 clears the selection and replaces the shared data set. Event 106 forces the "main"
     * path and runs onConfirm, which finishes all activities.
     */
    @Override
    public void onEvent(int type, int count, int position, Object data) {
        if (type == 104) {
            clearChoices(true);
        } else if (type == 106) {
            fromSource = "main";
            onConfirm();
        }
    }

    /**
     * App checked: added once to categories; the contains guard keeps a repeated callback from
     * raising the count twice.
     */
    @Override
    public void onDialogShown(ShareItem category) {
        if (!AppState.shareDataSet.categories.contains(category)) {
            AppState.shareDataSet.categories.add(category);
            selectedCount++;
            refreshCountView();
            addSelected(category);
        }
    }

    /**
     * Linear search of boxItems for an entry with the same path, returning its index or -1;
     * matching is by path string, not object identity.
     */
    private int findInFileList(ShareOption item) {
        if (AppState.shareDataSet != null && AppState.shareDataSet.uploadItems != null) {
            int count = AppState.shareDataSet.boxItems.size();
            for (int i = 0; i < count; i++) {
                if (AppState.shareDataSet.boxItems.get(i).path.equals(item.path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same path search as findInFileList but over uploadItems, which holds items whose locked flag
     * is set.
     */
    private int findInMediaList(ShareOption item) {
        if (AppState.shareDataSet != null && AppState.shareDataSet.uploadItems != null) {
            int count = AppState.shareDataSet.uploadItems.size();
            for (int i = 0; i < count; i++) {
                if (AppState.shareDataSet.uploadItems.get(i).path.equals(item.path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Music item checked: added once to sets and to selectedItems.
     */
    @Override
    public void onPopupShown(ShareFile item) {
        if (!AppState.shareDataSet.sets.contains(item)) {
            AppState.shareDataSet.sets.add(item);
            selectedCount++;
            refreshCountView();
            addSelected(item);
        }
    }

    /**
     * Picture checked: added once to groups and to selectedItems.
     */
    @Override
    public void onProgressShown(ShareMedia item) {
        if (!AppState.shareDataSet.groups.contains(item)) {
            AppState.shareDataSet.groups.add(item);
            selectedCount++;
            refreshCountView();
            addSelected(item);
        }
    }

    /**
     * Picture unchecked. After removing it, clears the artist field of every remaining picture
     * whose artist equals oldName; callers pass the folder or item title as oldName.
     */
    @Override
    public void onProgressShownWithMessage(ShareMedia item, String oldName) {
        if (AppState.shareDataSet.groups.contains(item)) {
            AppState.shareDataSet.groups.remove(item);
            selectedCount--;
            refreshCountView();
            // Example: with oldName "Camera", any remaining entry whose artist is "Camera" gets an
            // empty artist, and entries with other or empty artists are left alone.
            for (ShareMedia term : AppState.shareDataSet.groups) {
                if (!TextUtils.isEmpty(term.artist) && term.artist.equals(oldName)) {
                    term.artist = "";
                }
            }
            removeSelected(item);
        }
    }

    /**
     * Opens GalleryActivity with request code 1 and three parallel per-image values: the path
     * list, the current enabled flags and the starting index; onActivityResult reads the returned
     * flags by the same index.
     */
    @Override
    public void onItemClicked(final ShareGroup folder, int position) {
        galleryData = folder;
        int imagesCount = folder.items.size();
        boolean[] enabledArray = new boolean[imagesCount];
        imageUrls = new ArrayList<String>();
        for (int i = 0; i < imagesCount; i++) {
            imageUrls.add(folder.items.get(i).path);
            enabledArray[i] = folder.items.get(i).enabled;
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "choicePic");
        bundle.putBooleanArray("checkArray", enabledArray);
        bundle.putInt("image_index", position);
        bundle.putStringArrayList("image_urls", imageUrls);
        ActivityUtil.startActivityForResult(this, GalleryActivity.class, 1, bundle);
    }

    /**
     * Video item checked: added once to bundles and to selectedItems.
     */
    @Override
    public void onResultReceived(ShareCollection item) {
        if (!AppState.shareDataSet.bundles.contains(item)) {
            AppState.shareDataSet.bundles.add(item);
            selectedCount++;
            refreshCountView();
            addSelected(item);
        }
    }

    @Override
    public void onStatusChanged(int count) {
        picturePage.syncHeaderState(count);
    }

    /**
     * App unchecked: removed from categories only if present, so the count never drops for an item
     * that was not selected.
     */
    @Override
    public void onDialogDismissed(ShareItem category) {
        if (AppState.shareDataSet.categories.contains(category)) {
            AppState.shareDataSet.categories.remove(category);
            selectedCount--;
            refreshCountView();
            removeSelected(category);
        }
    }

    /**
     * Adds a file entry unless an entry with the same path is already listed. Locked entries go to
     * uploadItems and others to boxItems; the count rises by one in both cases, and a duplicate
     * returns before any change.
     */
    public void addFileItem(ShareOption item) {
        if (item.locked) {
            if (findInMediaList(item) != -1) {
                return;
            }
            addSelected(item);
            AppState.shareDataSet.uploadItems.add(item);
        } else {
            if (findInFileList(item) != -1) {
                return;
            }
            // Example: selecting "/sdcard/DCIM" builds prefix "/sdcard/DCIM/", so a listed
            // "/sdcard/DCIM/a.jpg" is dropped but "/sdcard/DCIM2/b.jpg" is kept; appending the
            // separator stops sibling names from matching. If two children were listed, the count
            // falls by 2 and then rises by 1.
            if (item.active) {
                // Selecting a folder replaces any already selected entries inside it
                List<ShareOption> tmps = new ArrayList<ShareOption>();
                String prefix = item.path.endsWith(File.separator) ? item.path
                        : item.path + File.separator;
                int count = AppState.shareDataSet.boxItems.size();
                for (int i = 0; i < count; i++) {
                    ShareOption tmpItem = AppState.shareDataSet.boxItems.get(i);
                    if (tmpItem.path.startsWith(prefix)) {
                        tmps.add(tmpItem);
                    }
                }
                count = tmps.size();
                if (count > 0) {
                    AppState.shareDataSet.boxItems.removeAll(tmps);
                    // selectedItems is removed from under its lock because the size worker may be
                    // iterating it.
                    synchronized (selectedItems) {
                        selectedItems.removeAll(tmps);
                    }
                    selectedCount -= count;
                }
            }
            addSelected(item);
            AppState.shareDataSet.boxItems.add(item);
        }
        selectedCount++;
        refreshCountView();
    }

    /**
     * Removes the first entry whose path matches, searching the list that matches the locked flag
     * first and then the other list. The count drops only when a match is found, but
     * removeSelected runs in every case and removes by equality from selectedItems.
     */
    public void removeFileItem(ShareOption item) {
        int index;
        if (item.locked) {
            index = findInMediaList(item);
            if (index != -1) {
                AppState.shareDataSet.uploadItems.remove(index);
                selectedCount--;
                refreshCountView();
            } else {
                index = findInFileList(item);
                if (index != -1) {
                    AppState.shareDataSet.boxItems.remove(index);
                    selectedCount--;
                    refreshCountView();
                }
            }
        } else {
            index = findInFileList(item);
            if (index == -1) {
                index = findInMediaList(item);
                if (index != -1) {
                    AppState.shareDataSet.uploadItems.remove(index);
                    selectedCount--;
                    refreshCountView();
                }
            } else {
                AppState.shareDataSet.boxItems.remove(index);
                selectedCount--;
                refreshCountView();
            }
        }
        removeSelected(item);
    }

    /**
     * Music item unchecked: removed from sets only if present.
     */
    @Override
    public void onPopupDismissed(ShareFile item) {
        if (AppState.shareDataSet.sets.contains(item)) {
            AppState.shareDataSet.sets.remove(item);
            selectedCount--;
            refreshCountView();
            removeSelected(item);
        }
    }

    /**
     * Video item unchecked: removed from bundles only if present.
     */
    @Override
    public void onResultDismissed(ShareCollection item) {
        if (AppState.shareDataSet.bundles.contains(item)) {
            AppState.shareDataSet.bundles.remove(item);
            selectedCount--;
            refreshCountView();
            removeSelected(item);
        }
    }

    /**
     * Locks selectedItems because computeSizesAndNotify iterates it on a worker thread while
     * holding the same monitor, and changing it during that loop would make the iteration fail.
     */
    private void removeSelected(ShareBase item) {
        synchronized (selectedItems) {
            selectedItems.remove(item);
        }
    }

    /**
     * Locks selectedItems for the same reason as removeSelected.
     */
    private void addSelected(ShareBase item) {
        synchronized (selectedItems) {
            selectedItems.add(item);
        }
    }

    /**
     * Switches the pager to the page; onPageSelected then updates the tab highlight and loads the
     * page.
     */
    public void setPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Used by the tab strip listener; same effect as setPage.
     */
    private void showPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Position must be 0 to 4, in the order pages were added in initViews14; the flag is set
     * before setData, so a page is loaded once even if setData calls back here.
     */
    private void loadPage(int position) {
        if (loadedFlags[position] == 0) {
            loadedFlags[position] = 1;
            switch (position) {
                case 0:
                    filePage.setData();
                    break;
                case 1:
                    appPage.setData();
                    break;
                case 2:
                    picturePage.setData();
                    break;
                case 3:
                    videoPage.setData();
                    break;
                case 4:
                    musicPage.setData();
                    break;
            }
        }
    }

    /**
     * Reads the caller tag, sets up the five-tab strip and the pager, and wires the counter and
     * send button. It needs grayColor and countFormat, so initViews loads those first.
     */
    private void initViews14() {
        fromSource = getIntent().getStringExtra("from");
        titleView = (ViewTitle) findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.choicefile_title);
        pagerTitle = (ViewPagerTitle) findViewById(R.id.viewPageTitle);
        // The title, checked icon and unchecked icon arrays are matched by index to the five pages
        // added below.
        titleResIds =
                new int[] {R.string.choicefile_page_title_file,
                        R.string.choicefile_page_title_app, R.string.choicefile_page_title_picture,
                        R.string.choicefile_page_title_video, R.string.choicefile_page_title_music};
        int[] checkedResIds =
                new int[] {R.drawable.choice_file, R.drawable.choice_app,
                        R.drawable.choice_picture, R.drawable.choice_video, R.drawable.choice_music};
        int[] unCheckedResIds =
                new int[] {R.drawable.choice_file_2, R.drawable.choice_app_2,
                        R.drawable.choice_picture_2, R.drawable.choice_video_2,
                        R.drawable.choice_music_2};
        pagerTitle.setData(new OnSelectListener() {
            @Override
            public void onSelect(int position) {
                super.onSelect(position);
                showPage(position);
            }
        }, titleResIds, checkedResIds, unCheckedResIds);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pages = new ArrayList<View>();
        filePage = new ViewPageFile(this);
        appPage = new ViewPageApp(this);
        picturePage = new ViewPagePicture(this);
        videoPage = new ViewPageVideo(this);
        musicPage = new ViewPageMusic(this);
        pages.add(filePage);
        pages.add(appPage);
        pages.add(picturePage);
        pages.add(videoPage);
        pages.add(musicPage);
        ChoicePagerAdapter adapter = new ChoicePagerAdapter(pages);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side alive, so with five pages only the far end may be
        // torn down while off screen.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                onStateChanged(page);
                loadPage(page);
            }

            @Override
            public void onPageScrolled(int page, float ratio, int offset) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        sendView = (TextView) findViewById(R.id.send);
        fileCountView = (TextView) findViewById(R.id.fileCount);
        fileCountView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                computeSizesAndNotify();
            }
        });
        // Starts in the empty-selection look; refreshCountView switches it once something is
        // picked.
        fileCountView.setClickable(false);
        fileCountView.setBackgroundResource(R.drawable.bg_shape_0_file_num);
        fileCountView.setTextColor(grayColor);
        fileCountView.setText(String.format(countFormat, selectedCount + ""));
        sendView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From "main", a tap starts the permission chain toward creating a hotspot; from
                // "transferDoor", it needs at least one item, then brings TransferDoorActivity to
                // the front and posts event 105. Any other tag does nothing.
                if (fromSource.equals("main")) {
                    requestPermissionsThenNext();
                } else if (fromSource.equals("transferDoor")) {
                    if (selectedCount == 0) {
                        ToastUtil.getInstance().show("请先选择文件", 0);
                    } else {
                        Intent intent =
                                new Intent(ChoiceFileActivity.this, TransferDoorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ActivityUtil.startIntent(ChoiceFileActivity.this, intent);
                        EventBus.getInstance().post(105, 0, 0, null);
                    }
                }
            }
        });
        if (!fromSource.equals("main")) {
            sendView.setText(R.string.choicefile_send);
        } else {
            sendView.setText(R.string.choicefile_no_selected);
        }
    }

    /**
     * Below Android 8 the WRITE_SETTINGS permission is required; from Android 8 on the
     * location permission and an enabled location service are required before creating the AP.
     */
    private void requestPermissionsThenNext() {
        // Each failed check shows its prompt and returns, so one tap shows at most one prompt and
        // goToCreateAp runs only when every check for the running API level passes.
        if (android.os.Build.VERSION.SDK_INT < 26
                && !PermissionHelper.hasPermission(this, 4)) {
            PermissionHelper.showGoToSettingsDialog(this, Manifest.permission.WRITE_SETTINGS,
                    4, false, null);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            if (!PermissionHelper.hasPermission(this, 2)) {
                PermissionHelper.requestPermission(ChoiceFileActivity.this, 2);
                return;
            }
            if (!PermissionHelper.isLocationEnabled(this.getApplicationContext())) {
                PermissionHelper.showLocationSettingsDialog(ChoiceFileActivity.this,
                        this.getResources()
                                .getString(R.string.permissions_open_location_service_create));
                return;
            }
        }
        goToCreateAp();
    }

    /**
     * Sums the selection size off the UI thread because folder sizes are read from disk. The whole
     * loop and the message send run under the selectedItems lock, so UI-thread adds and removes
     * wait until the sum is done.
     */
    private void computeSizesAndNotify() {
        Thread computeWorker = new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (selectedItems) {
                    File file;
                    long fileSize;
                    selectedSize = 0;
                    for (ShareBase item : selectedItems) {
                        // Type code 1 marks a file entry (ShareOption); only active ones have
                        // their size recomputed, and every other item adds its stored size.
                        switch (item.count) {
                            case 1: {
                                // Folder sizes are computed on demand
                                ShareOption tmp = (ShareOption) item;
                                if (tmp.active) {
                                    file = new File(item.path);
                                    fileSize = ShareUtil.getFileSize(file);
                                    item.size = fileSize;
                                }
                            }
                                break;
                        }
                        selectedSize += item.size;
                    }
                    // The handler was created on the UI thread in initViews, so handleMessage
                    // builds the dialog there.
                    handler.sendEmptyMessage(1);
                }
            }
        };
        computeWorker.start();
    }

    /**
     * Highlights tab 1 and opens the app page. From "main" the page switch waits for the AdManager
     * callback; otherwise it happens at once.
     */
    private void startChoice() {
        onStateChanged(1);
        if (fromSource.equals("main")) {
            showLocationDialog();
        } else {
            setPage(1);
            loadPage(1);
        }
    }

    private void showLocationDialog() {
        AdManager.getInstance().start(this, 1, new AdManager.AdCallback() {

            @Override
            public void onFinished() {
                setPage(1);
                loadPage(1);
            }
        });

    }

    /**
     * Redraws the counter for the current selectedCount; the send button label changes only on the
     * "main" path, because the transferDoor label stays fixed.
     */
    private void refreshCountView() {
        if (selectedCount == 0) {
            fileCountView.setClickable(false);
            fileCountView.setBackgroundResource(R.drawable.bg_shape_0_file_num);
            fileCountView.setTextColor(grayColor);
            fileCountView.setText(String.format(countFormat, selectedCount + ""));
            if (fromSource.equals("main")) {
                sendView.setText(R.string.choicefile_no_selected);
            } else {
                return;
            }
        } else {
            fileCountView.setClickable(true);
            fileCountView.setBackgroundResource(R.drawable.selector_shape_file_num);
            fileCountView.setTextColor(selectedColors);
            fileCountView.setText(String.format(countFormat, selectedCount + ""));
            if (fromSource.equals("main")) {
                sendView.setText(R.string.choicefile_choice_ok);
            } else {
                return;
            }
        }
    }

    /**
     * Unchecks and empties all six selection lists, asking each page to redraw only when its list
     * was not empty, then resets the size, selectedItems and the count. With isSent true it also
     * replaces the whole shared data set with a fresh one holding empty lists.
     */
    private void clearChoices(boolean isSent) {
        int deleteCount = 0;
        Logger.logError("tag",
                "clearEmptyChoiceFile sendFlag==" + isSent + ",time==" + System.currentTimeMillis());
        // boxItems and uploadItems share one counter, so the file page refreshes if either list
        // had entries.
        for (ShareOption item : AppState.shareDataSet.boxItems) {
            item.enabled = false;
            deleteCount++;
        }
        for (ShareOption item : AppState.shareDataSet.uploadItems) {
            item.enabled = false;
            deleteCount++;
        }
        if (deleteCount > 0) {
            AppState.shareDataSet.boxItems.clear();
            AppState.shareDataSet.uploadItems.clear();
            filePage.refreshList();
        }
        deleteCount = 0;
        for (ShareItem item : AppState.shareDataSet.categories) {
            item.enabled = false;
            deleteCount++;
        }
        if (deleteCount > 0) {
            AppState.shareDataSet.categories.clear();
            appPage.clearChecks();
        }

        deleteCount = 0;
        for (ShareMedia item : AppState.shareDataSet.groups) {
            item.enabled = false;
            deleteCount++;
        }
        if (deleteCount > 0) {
            AppState.shareDataSet.groups.clear();
            picturePage.collapseAll();
        }

        deleteCount = 0;
        for (ShareFile item : AppState.shareDataSet.sets) {
            item.enabled = false;
            deleteCount++;
        }
        if (deleteCount > 0) {
            AppState.shareDataSet.sets.clear();
            musicPage.clearSelection();
        }

        deleteCount = 0;
        for (ShareCollection item : AppState.shareDataSet.bundles) {
            item.enabled = false;
            deleteCount++;
        }
        if (deleteCount > 0) {
            AppState.shareDataSet.bundles.clear();
            videoPage.collapseAll();
        }
        selectedSize = 0;
        synchronized (selectedItems) {
            selectedItems.clear();
        }
        selectedCount = 0;
        refreshCountView();
        // Event 104 passes true; the dialog's top-right action passes false, which keeps the same
        // data set object with its lists emptied.
        if (isSent) {
            AppState.shareDataSet = new UiItemGroups();
            AppState.shareDataSet.boxItems = new ArrayList<ShareOption>();
            AppState.shareDataSet.uploadItems = new ArrayList<ShareOption>();
            AppState.shareDataSet.categories = new ArrayList<ShareItem>();
            AppState.shareDataSet.groups = new ArrayList<ShareMedia>();
            AppState.shareDataSet.sets = new ArrayList<ShareFile>();
            AppState.shareDataSet.bundles = new ArrayList<ShareCollection>();
        }
    }

    /**
     * From "main", leaves the picker for good: unregisters from the event bus, clears and nulls
     * the shared data set, removes the page receiver and observers, and finishes all activities.
     * From "transferDoor", only brings that activity to the front and keeps this one alive. Any
     * other tag does nothing.
     */
    @Override
    public void onConfirm() {
        if (fromSource.equals("main")) {
            EventBus.getInstance().unregister(this);
            if (AppState.shareDataSet != null) {
                AppState.shareDataSet.clearAll();
                AppState.shareDataSet = null;
            }
            appPage.unregisterReceiver();
            picturePage.unregisterObserver();
            musicPage.unregisterObserver();
            videoPage.unregisterObserver();
            synchronized (selectedItems) {
                selectedItems.clear();
            }
            ActivityUtil.finishAll(ChoiceFileActivity.this);
        } else if (fromSource.equals("transferDoor")) {
            Intent intent = new Intent(ChoiceFileActivity.this, TransferDoorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ActivityUtil.startIntent(ChoiceFileActivity.this, intent);
        }
    }

    /**
     * Resources are loaded before initViews14 because it uses grayColor and countFormat. The
     * shared data set, selectedItems and handler are created after startChoice, so every list
     * exists before the count button can be tapped.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.aty_choicefile);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        grayColor = getResources().getColor(R.color.gray);
        countFormat = getResources().getString(R.string.choicefile_file_number);
        selectedColors = getResources().getColorStateList(R.drawable.color_selector_purple);
        initViews14();
        startChoice();
        AppState.shareDataSet = new UiItemGroups();
        AppState.shareDataSet.boxItems = new ArrayList<ShareOption>();
        AppState.shareDataSet.uploadItems = new ArrayList<ShareOption>();
        AppState.shareDataSet.categories = new ArrayList<ShareItem>();
        AppState.shareDataSet.groups = new ArrayList<ShareMedia>();
        AppState.shareDataSet.sets = new ArrayList<ShareFile>();
        AppState.shareDataSet.bundles = new ArrayList<ShareCollection>();
        selectedItems = new ArrayList<ShareBase>();
        handler = new Handler(this);
        EventBus.getInstance().register(this);
    }

    /**
     * Message 1 comes from the size worker. A new dialog is built each time, its title filled with
     * the item count and formatted total size. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            choiceDialog = new DialogController(this);
            choiceDialog.show(12, new DialogCallback() {

                @Override
                public void onItemClick(int position) {
                    super.onItemClick(position);
                    // Removes the tapped row from the selection and updates the dialog.
                    removeSelectedAt(position);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    choiceDialog.cancelDialog();
                }

                @Override
                public void onConfirm() {
                    super.onConfirm();
                    choiceDialog.cancelDialog();
                }

                @Override
                public void onRightTop() {
                    super.onRightTop();
                    choiceDialog.cancelDialog();
                    clearChoices(false);
                }
            });
            String formatString = getResources().getString(R.string.choicefile_choice_info);
            String sizeString = formatString + "";
            String choices =
                    String.format(sizeString, selectedItems.size() + "",
                            ShareUtil.formatSize(selectedSize));
            choiceDialog.showListDialog(choices, selectedItems);
            choiceDialog.showDialog();

        }
        return false;
    }

    /**
     * Unchecks the dialog row at position by type code: 1 file, 2 app, 3 picture, 4 music, 5
     * video. Each case clears the enabled flag, asks its page to redraw, then calls the matching
     * uncheck path, which also removes the item from selectedItems.
     */
    private void removeSelectedAt(int position) {
        int count = selectedItems.get(position).count;
        // The size is taken before the removal because the item's index is no longer valid
        // afterwards.
        selectedSize -= selectedItems.get(position).size;
        switch (count) {
            case 1: {
                ShareOption shareItem = (ShareOption) selectedItems.get(position);
                shareItem.enabled = false;
                filePage.refreshAdapter();
                removeFileItem(shareItem);
            }
                break;
            case 2: {
                ShareItem shareItem = (ShareItem) selectedItems.get(position);
                shareItem.enabled = false;
                appPage.syncChecks();
                onDialogDismissed(shareItem);
            }
                break;
            case 3: {
                ShareMedia shareItem = (ShareMedia) selectedItems.get(position);
                shareItem.enabled = false;
                picturePage.refreshData(false);
                // Passing the picture's own title clears the artist field of remaining pictures
                // that carry that title.
                onProgressShownWithMessage(shareItem, shareItem.title);
            }
                break;
            case 4: {
                ShareFile shareItem = (ShareFile) selectedItems.get(position);
                shareItem.enabled = false;
                musicPage.updateSelection();
                onPopupDismissed(shareItem);
            }
                break;
            case 5: {
                ShareCollection shareItem = (ShareCollection) selectedItems.get(position);
                shareItem.enabled = false;
                videoPage.expandAll();
                onResultDismissed(shareItem);
            }
                break;
        }
        // Example: three rows totalling 30 MB, removing a 10 MB row, gives a title with "2" and 20
        // MB; removing the last row resets the size and closes the dialog.
        if (selectedItems.size() > 0) {
            String formatString = getResources().getString(R.string.choicefile_choice_info);
            String sizeString = formatString + "";
            String choices =
                    String.format(sizeString, selectedItems.size() + "",
                            ShareUtil.formatSize(selectedSize));
            choiceDialog.updateListDialog(choices, selectedItems.size());
        } else {
            selectedSize = 0;
            choiceDialog.cancelDialog();
        }
    }

    /**
     * Request code 110 goes on to hotspot creation when the first result is granted; a denial asks
     * again for fine location through the rationale helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                goToCreateAp();
            } else {
                PermissionHelper.requestPermissionWithRationale(this, Manifest.permission.ACCESS_FINE_LOCATION, 2, false, null);
            }
        }
    }

    /**
     * Turns Wi-Fi off if it is on, then goes to CreateApActivity either at once or after the
     * mobile data dialog below.
     */
    public void goToCreateAp() {
        if (WifiApManager.getInstance().isWifiEnabled()) {
            WifiApManager.getInstance().setWifiEnabled(false);
        }
        // Ask before sharing while mobile data is on, unless the user chose to skip the prompt
        if(SettingsStore.getInstance().getBoolean("set_share_mobilenet", false)
                ||!WifiApManager.getInstance().isMobileDataEnabled()) {
            ActivityUtil.startActivity(ChoiceFileActivity.this,CreateApActivity.class,null);
        }else {
            DialogController dialog = new DialogController(ChoiceFileActivity.this);
            // Left continues to the hotspot screen. Right turns mobile data off without
            // continuing. Back only dismisses the dialog.
            dialog.show(1, new DialogCallback() {
                @Override
                public void onLeft() {
                    dialog.cancelDialog();
                    ActivityUtil.startActivity(ChoiceFileActivity.this, CreateApActivity.class, null);

                }
                @Override
                public void onRight() {
                    dialog.cancelDialog();
                    ShareUtil.openMobileNetSettings(ChoiceFileActivity.this);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    dialog.cancelDialog();
                }
            });
            dialog.showCloseMobileNet();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.showDialog();
        }
    }

    /**
     * Called from outside this class. While the list dialog is showing, recomputes the total from
     * the stored sizes, without reading folders from disk, and updates the dialog title, or closes
     * the dialog when nothing is selected.
     */
    public void refreshSelectionInfo() {
        if (choiceDialog != null) {
            if (choiceDialog.isShowing()) {
                int itemCount = selectedItems.size();
                selectedSize = 0;
                if (itemCount > 0) {
                    for (ShareBase item : selectedItems) {
                        selectedSize += item.size;
                    }
                    String formatString =
                            getResources().getString(R.string.choicefile_choice_info);
                    String sizeString = formatString + "";
                    String choices =
                            String.format(sizeString, itemCount + "",
                                    ShareUtil.formatSize(selectedSize));
                    choiceDialog.updateListDialog(choices, itemCount);
                } else {
                    choiceDialog.cancelDialog();
                }
            }
        }
    }

    /**
     * Applies the gallery result: checkArray is indexed like imageUrls, so each URL's flag is
     * copied to the media item with the same path in galleryData, which is then added to or
     * removed from the picture selection. The add and remove callbacks are idempotent, so
     * unchanged items do not change the count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                boolean[] checkedArray = data.getBooleanArrayExtra("checkArray");
                int count = imageUrls.size();
                for (int i = 0; i < count; i++) {
                    String imageUrl = imageUrls.get(i);
                    int mediaCount = galleryData.items.size();
                    for (int j = 0; j < mediaCount; j++) {
                        ShareMedia media = (ShareMedia) galleryData.items.get(j);
                        if (imageUrl.equals(media.path)) {
                            media.enabled = checkedArray[i];
                            if (media.enabled) {
                                onProgressShown(media);
                            } else {
                                onProgressShownWithMessage(media, galleryData.title);
                            }
                            break;
                        }
                    }
                }
                // The picture page is asked to resync its header twice, with codes 21 and 22,
                // after the batch update.
                picturePage.syncHeaderState(21);
                picturePage.syncHeaderState(22);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back on the file page first lets it go up a folder level; if it does not handle the key, or
     * another page is showing, onConfirm runs. Back is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewPager.getCurrentItem() == 0) {
                if (filePage.goBack()) {
                    return true;
                }
            }
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new "from" extra replaces fromSource only when it is non-empty. Only a switch away from
     * "main" relabels the send button, so the label is not reset when switching back to "main".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logError("tag", "choiceFileActivity onNewIntent");
        String newFrom = intent.getStringExtra("from");
        if (!TextUtils.isEmpty(newFrom)) {
            fromSource = newFrom;
            if (!fromSource.equals("main")) {
                sendView.setText(R.string.choicefile_send);
            }
        }
    }

    /**
     * True when an entry with the same path is in either selection list, whatever the item's
     * locked flag.
     */
    public boolean isChosen(ShareOption shareOption) {
        int mediaIndex = findInMediaList(shareOption);
        if (mediaIndex != -1) {
            return true;
        } else {
            int index = findInFileList(shareOption);
            if (index != -1) {
                return true;
            }
        }
        return false;
    }
}
