package com.fc.share.ui.activity.choicefile;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.activity.choicefile.pinnedlistview.PictureGridAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PictureGridAdapter2;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Picture page with two tabs. The camera list groups camera shots by day, and the album list
 * groups all pictures by album. Both come from the MediaStore image table and follow its changes
 * through a content observer.
 */
public class ViewPagePicture extends RelativeLayout implements Handler.Callback {

    private ImageView cameraTab, albumsTab;
    private PinnedExpandaledListView cameraList, albumList;
    private TextView categoryTitle;
    private Handler handler;
    private List<ShareGroup> albumGroups, cameraGroups;
    private PictureGridAdapter2 cameraAdapter;
    private PictureGridAdapter albumAdapter;
    private int cameraCount, allCount, pendingCameraCount, pendingAllCount;
    private boolean showingCamera;
    private TextView noDataView;
    private ChoiceFileActivity activity;
    private PictureObserver contentObserver;
    private RefreshTask refreshTask;
    private boolean observerRegistered, loaded, pendingRefresh;
    private String appName;
    /**
     * loadPictures reads these columns by name through getColumnIndex, so their order here does
     * not matter.
     */
    public static final String[] projection = new String[]{
            Media._ID, Media.DISPLAY_NAME, Media.DATE_TAKEN, Media.DATA,
            Media.ORIENTATION, Media.MIME_TYPE, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME,
            Media.SIZE
    };

    /**
     * Watches the external images table and its descendants. Registered in initViews; onChange is
     * delivered through the handler passed in.
     */
    class PictureObserver extends ContentObserver {

        public PictureObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.logInfo("tag","Pic-------onChange--------");
            // Changes are ignored until the first load has been bound.
            if (loaded) {
                // While the activity is resumed, each change restarts a 5000 ms delay, so a burst
                // of changes leads to one reload 5 s after the last one. Otherwise the reload
                // waits for scheduleRefresh.
                if (activity.resumed) {
                    pendingRefresh = false;
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask,5000);
                } else {
                    pendingRefresh = true;
                }
            }
        }

    }


    /**
     * Posted on the handler, so the refresh scan runs on the handler's thread, not on a background
     * thread.
     */
    class RefreshTask implements Runnable {

        @Override
        public void run() {
            loadPictures(true);

        }

    }


    public ViewPagePicture(ChoiceFileActivity context) {
        super(context);
        this.activity = context;
        appName = ViewPagePicture.this.getResources().getString(com.qq.e.R.string.app_name); 
        inflate(context, R.layout.view_page_picture, this);
        initViews();
    }

    public void refreshData(final boolean isGone) {
        for (final ShareGroup group : albumGroups) {
            int count = group.items.size();
            // Here expanded works as the group's all-selected flag. It is true only when every
            // item is enabled, and a group with no items counts as true.
            group.expanded = true;
            for (int i = 0; i < count; i++) {
                if (!group.items.get(i).enabled) {
                    group.expanded = false;
                    break;
                }
            }
            // Items of a fully enabled group get the group title in artist.
            if (group.expanded) {
                for (int g = 0; g < count; g++) {
                    ShareMedia media = (ShareMedia) group.items.get(g);
                    media.artist = group.title;
                }
            }
            // Items and groups are sorted only on the refresh path. The initial load keeps the
            // query order.
            if (isGone) {
                sortItems(group.items);
            }
        }
        if (isGone && albumGroups.size() > 1) {
            sortGroups();
        }
        for (final ShareGroup group : cameraGroups) {
            int count = group.items.size();
            group.expanded = true;
            for (int i = 0; i < count; i++) {
                if (!group.items.get(i).enabled) {
                    group.expanded = false;
                    break;
                }
            }
            if (group.expanded) {
                for (int g = 0; g < count; g++) {
                    ShareMedia media = (ShareMedia) group.items.get(g);
                    media.artist = group.title;
                }
            }
            if (isGone) {
                sortItems(group.items);
            }
        }
        if (isGone && cameraGroups.size() > 1) {
            // Camera group titles are zero-padded year, month and day strings, so reversing the
            // collation order puts the newest day first.
            Collections.sort(cameraGroups, new Comparator() {
                public int compareGroupsByName(ShareGroup group1, ShareGroup group2) {
                    String o1 = group1.title;
                    String o2 = group2.title;
                    Collator comparator = Collator.getInstance(Locale.CHINESE);
                    // Returns 1 when o1 collates first, which reverses the usual order.
                    return (comparator.compare(o1, o2) < 0) ? 1 : ((comparator.compare(o1, o2) > 0) ? -1
                            : 0);
                }
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareGroupsByName((ShareGroup) lhs, (ShareGroup) rhs);
                }

            });
        }
        cameraAdapter.notifyDataSetChanged();
        // The header position is used as an index into the groups list, so the header must
        // correspond to a group position.
        int headerPos = cameraList.getHeaderViewPosition();
        if (headerPos != AdapterView.INVALID_POSITION) {
            cameraAdapter.updateHeaderChecked(headerPos, cameraGroups.get(headerPos).expanded);
        }
        albumAdapter.notifyDataSetChanged();
        headerPos = albumList.getHeaderViewPosition();
        if (headerPos != AdapterView.INVALID_POSITION) {
            albumAdapter.updateHeaderChecked(headerPos, albumGroups.get(headerPos).expanded);
        }
    }

    private void loadPictures(final boolean isGone) {
        Uri baseUri = Media.EXTERNAL_CONTENT_URI;
        Cursor cursor;
        // With isGone true this is the refresh path, run by RefreshTask on the handler's thread.
        // Pictures are matched to existing entries by path, so an entry already listed keeps its
        // object and only gets a new timestamp.
        if (isGone) {
            ContentResolver cr = activity.getContentResolver();
            // These are reset before counting. cameraCount and allCount are replaced only in
            // handleMessage, once stale items are removed.
            pendingAllCount = 0;
            pendingCameraCount = 0;
            cursor = cr.query(baseUri, projection, null, null, "datetaken DESC");
            // 用本次扫描时间标记仍存在的图片，未标记的在handleMessage中移除
            long time = System.currentTimeMillis();
            Logger.logInfo("tag","refresh pic cursor");
            if (cursor != null) {
                Logger.logInfo("tag","refresh pic cursor.size==" + cursor.getCount());
                while (cursor.moveToNext()) {
                    ShareMedia pic = new ShareMedia();
                    // ShareMedia fields are reused here. startTime holds the row _ID, endTime the
                    // date taken in milliseconds, duration the orientation, and title the bucket
                    // name until it is replaced below.
                    pic.startTime = cursor.getLong(cursor.getColumnIndex(Media._ID));
                    pic.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    pic.name = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
                    pic.endTime = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                    pic.title = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                    pic.duration = cursor.getInt(cursor.getColumnIndex(Media.ORIENTATION));
                    pic.count = 3;

                    // A picture with no bucket name goes into an album group titled with the empty
                    // string.
                    if (TextUtils.isEmpty(pic.title)) {
                        pic.title = "";
                        Log.e("path", pic.path);
                    }

                    File file = new File(pic.path);
                    pic.size = ShareUtil.getFileSize(file);
                    boolean flag = SettingsStore.getInstance().getBoolean("set_show_hidefile", false);

                    // Pictures with a size below 1 are skipped and not counted. So is any path
                    // containing "/." unless the hidden-file setting is on; for example,
                    // /sdcard/.thumbs/a.jpg is skipped.
                    if (pic.size < 1 || (!flag && pic.path.contains("/."))) {
                        continue;
                    }

                    pendingAllCount++;

                    String parent = file.getParent();
                    // Pictures directly in DCIM or DCIM/Camera count as camera shots, unless the
                    // path contains ShareBox/pictures. A camera shot goes into a day group here
                    // and also, titled 相机, into the album groups below.
                    if ((parent.endsWith("/DCIM/Camera") || parent.endsWith("/DCIM"))&&!parent.contains("/ShareBox/pictures")) {
                        pic.title = "相机";
                        pendingCameraCount++;

                        // DATE_TAKEN is in milliseconds, and dividing by 1000 gives seconds. For
                        // example, endTime 123456000 becomes 123456.
                        String key = ShareUtil.formatDate(pic.endTime / 1000,
                                "yyyy年MM月dd日");
                        boolean isFind = false;
                        int len = cameraGroups.size();
                        Logger.logInfo("tag","pic.picPath==" + pic.path);
                        for (int i = 0; i < len; i++) {
                            if (cameraGroups.get(i).title.equals(key)) {
                                isFind = true;
                                List<ShareBase> list = cameraGroups.get(i).items;
                                boolean isAdd = true;
                                // This is a linear scan by path. A match means the picture is
                                // already listed, so only its timestamp is refreshed and the new
                                // object is not added.
                                for (ShareBase sb : list) {
                                    if (sb.path.equals(pic.path)) {
                                        sb.timestamp = time;
                                        isAdd = false;
                                        break;
                                    }
                                }
                                if (isAdd) {
                                    pic.timestamp = time;
                                    list.add(pic);
                                }
                                break;
                            }

                        }

                        if (!isFind) {
                            ShareGroup group = new ShareGroup();
                            group.title = key;
                            group.expanded = false;
                            group.items = new ArrayList<ShareBase>();
                            pic.timestamp = time;
                            group.items.add(pic);
                            cameraGroups.add(group);
                        }
                    }

                    if (parent.endsWith("/Screenshots")){
                        pic.title = "截屏";
                    } else if (parent.endsWith("/ShareBox/pictures")) {
                        pic.title = appName;
                    }
                    int len;
                    boolean isFind = false;

                    len = albumGroups.size();
                    for (int i = 0; i < len; i++) {
                        if (albumGroups.get(i).title.equals(pic.title)) {
                            isFind = true;
                            List<ShareBase> list = albumGroups.get(i).items;
                            boolean isAdd = true;
                            for (ShareBase sb : list) {
                                if (sb.path.equals(pic.path)) {
                                    sb.timestamp = time;
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                pic.timestamp = time;
                                list.add(pic);
                            }
                            break;
                        }
                    }

                    if (!isFind) {
                        ShareGroup group = new ShareGroup();
                        group.title = pic.title;
                        group.expanded = false;
                        group.items = new ArrayList<ShareBase>();
                        pic.timestamp = time;
                        group.items.add(pic);

                        // The app's own album is placed at index 0, and sortGroups also keeps it
                        // first.
                        if(group.title.equals(appName)){
                        	albumGroups.add(0, group);
                        }else{
                        	albumGroups.add(group);
                        }
                        
                    }
                }
                cursor.close();
            }
            // Message 1 carries the scan time, so handleMessage can tell which entries this scan
            // did not touch.
            Message msg = new Message();
            msg.obj = time;
            msg.what = 1;
            handler.sendMessage(msg);
        } else {
            cursor = activity.getContentResolver().query(baseUri, projection, null, null, "datetaken DESC");
            if (cursor != null) {
                Logger.logInfo("tag","refresh pic cursor.size==" + cursor.getCount());
                while (cursor.moveToNext()) {
                    ShareMedia pic = new ShareMedia();
                    pic.startTime = cursor.getLong(cursor.getColumnIndex(Media._ID));
                    pic.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    pic.name = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
                    pic.endTime = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                    pic.title = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                    pic.duration = cursor.getInt(cursor.getColumnIndex(Media.ORIENTATION));
                    pic.count = 3;

                    if(pic.title==null || TextUtils.isEmpty(pic.title.toString())){
                    	pic.title = "";
                    	Log.e("path", pic.path);
                    }

                    File file = new File(pic.path);
                    pic.size = ShareUtil.getFileSize(file);
                    
                    boolean flag = SettingsStore.getInstance().getBoolean("set_show_hidefile", false);
                    
                    if (pic.size < 1 || (!flag && pic.path.contains("/."))) {
                        continue;
                    }
                    
                    allCount++;

                    String parent = file.getParent();
                    if ((parent.endsWith("/DCIM/Camera") || parent.endsWith("/DCIM"))&&!parent.contains("/ShareBox/pictures")) {
                        pic.title = "相机"; 
                        cameraCount++;

                        String key = ShareUtil.formatDate(pic.endTime / 1000,
                                "yyyy年MM月dd日");
                        boolean isFind = false;
                        int len = cameraGroups.size();
                        Logger.logInfo("tag","pic.picPath==" + pic.path);
                        for (int i = 0; i < len; i++) {
                            if (cameraGroups.get(i).title.equals(key)) {
                                isFind = true;
                                cameraGroups.get(i).items.add(pic);
                                break;
                            }

                        }

                        if (!isFind) {
                            ShareGroup group = new ShareGroup();
                            group.title = key;
                            group.expanded = false;
                            group.items = new ArrayList<ShareBase>();
                            group.items.add(pic);
                            cameraGroups.add(group);
                        }
                    }

                    if (parent.endsWith("/Screenshots")){
                        pic.title = "截屏";
                    }
                    if (parent.endsWith("/ShareBox/pictures")) {
                        pic.title = appName;
                    }

                    boolean isFind = false;

                    int len = albumGroups.size();
                    for (int i = 0; i < len; i++) {
                        if (albumGroups.get(i).title.equals(pic.title)) {
                            isFind = true;
                            albumGroups.get(i).items.add(pic);
                            break;
                        }
                    }

                    if (!isFind) {
                        ShareGroup group = new ShareGroup();
                        group.title = pic.title;
                        group.expanded = false;
                        group.items = new ArrayList<ShareBase>();
                        group.items.add(pic);

                        if(group.title.equals(appName)){
                        	albumGroups.add(0, group);
                        }else{
                        	albumGroups.add(group);
                        }
                        
                    }

                }
                cursor.close();
            }
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Sorts oldest first by date taken, the reverse of the datetaken DESC query order.
     */
    private void sortItems(List<ShareBase> items) {
        Collections.sort(items, new Comparator() {

            public int compareItemsByDate(ShareBase item1,
                    ShareBase item2) {
                long date1 = ((ShareMedia) item1).endTime;
                long date2 = ((ShareMedia) item2).endTime;

                return (date1 > date2) ? 1 : ((date1 < date2) ? -1 : 0);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItemsByDate((ShareBase) lhs, (ShareBase) rhs);
            }
        });
    }
    /**
     * Album order puts the app's own album first, then titles starting with a CJK ideograph before
     * titles starting with a digit, then Chinese-locale collation.
     */
    private void sortGroups() {
        Collections.sort(albumGroups, new Comparator() {
            public int compareGroupsByName(ShareGroup group1, ShareGroup group2) {
                String o1 = group1.title;
                String o2 = group2.title;
                Collator comparator = Collator.getInstance(Locale.CHINESE);
                if(o1.equals(appName)){
                 return -1;
                }
                if(o2.equals(appName)){
                 return 1;
                }
                //中文开头的排在数字开头之前
                if(o1.matches("^[\\u4e00-\\u9fff].*") && o2.matches("^[0-9].*")){
                 return -1;
                }
                if(o2.matches("^[\\u4e00-\\u9fff].*") && o1.matches("^[0-9].*")){
                 return 1;
                }
                return (comparator.compare(o1, o2) < 0) ? -1 : ((comparator.compare(o1, o2) > 0) ? 1
                        : 0);
            }
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareGroupsByName((ShareGroup)lhs, (ShareGroup)rhs);
            }
        });

    }

    private void initViews() {
        cameraTab = (ImageView) findViewById(R.id.camera);
        albumsTab = (ImageView) findViewById(R.id.albums);
        noDataView = (TextView) findViewById(R.id.noData);
        noDataView.setVisibility(View.GONE);
        cameraList = (PinnedExpandaledListView) findViewById(R.id.view_camera);
        cameraList.setExpandType(true);
        albumList = (PinnedExpandaledListView) findViewById(R.id.view_albums);
        albumList.setExpandType(true);
        albumList.setVisibility(View.GONE);
        categoryTitle = (TextView) findViewById(R.id.category);
        // The callback routes messages 0 and 1 to handleMessage on the thread that built this
        // view. The observer and RefreshTask use the same handler.
        handler = new Handler(this);
        cameraTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!showingCamera) {
                    showingCamera = true;
                    categoryTitle.setText("手机相册"+"   (" + cameraCount +")");
                    cameraTab.setBackgroundResource(R.drawable.tab_11);
                    albumsTab.setBackgroundResource(R.drawable.tab_22);
                    cameraList.setVisibility(View.VISIBLE);
                    albumList.setVisibility(View.GONE);
                    if(cameraGroups.size() == 0){
                    	noDataView.setVisibility(View.VISIBLE);
                    }else{
                    	noDataView.setVisibility(View.GONE);
                    }
                }

            }
        });
        albumsTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showingCamera) {
                    showingCamera = false;
                    categoryTitle.setText("系统图片"+"   (" + allCount + ")");
                    cameraTab.setBackgroundResource(R.drawable.tab_12);
                    albumsTab.setBackgroundResource(R.drawable.tab_21);
                    albumList.setVisibility(View.VISIBLE);
                    cameraList.setVisibility(View.GONE);
                    if (albumGroups.size() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.GONE);

                    }
                }

            }
        });

        cameraTab.setBackgroundResource(R.drawable.tab_11);
        albumsTab.setBackgroundResource(R.drawable.tab_22);

        albumGroups = new ArrayList<ShareGroup>();
        cameraGroups = new ArrayList<ShareGroup>();
        contentObserver = new PictureObserver(handler);
        activity.getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI, true,
                contentObserver);
        observerRegistered = true;
        refreshTask = new RefreshTask();
    }

    private void bind() {
        // With no camera pictures, the view opens on the albums tab instead.
        if (cameraGroups.size() == 0) {
            showingCamera = false;
            cameraTab.setBackgroundResource(R.drawable.tab_12);
            albumsTab.setBackgroundResource(R.drawable.tab_21);
            categoryTitle.setText("系统图片"+"   (" + allCount + ")");
            albumList.setVisibility(View.VISIBLE);
            cameraList.setVisibility(View.GONE);
            if (albumGroups.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            }

        } else {
            showingCamera = true;
            categoryTitle.setText("手机相册"+"   (" + cameraCount +")");
        }

        cameraAdapter = new PictureGridAdapter2(activity,
                21, cameraGroups);
        cameraList.setAdapter(cameraAdapter, 1);
        // Albums are sorted before their adapter is built. Camera groups keep the order built from
        // the datetaken DESC query, which already lists the newest day first.
        sortGroups();
        albumAdapter = new PictureGridAdapter(activity,
                22, albumGroups);
        albumList.setAdapter(albumAdapter, 0);
    }

    /**
     * Clears the all-selected flag on every group and unchecks both pinned headers.
     */
    public void collapseAll() {
        for (final ShareGroup album : albumGroups) {
            album.expanded = false;
        }
        for (final ShareGroup camera : cameraGroups) {
            camera.expanded = false;
        }
        cameraAdapter.notifyDataSetChanged();
        int headerPos = cameraList.getHeaderViewPosition();
        if (headerPos != AdapterView.INVALID_POSITION) {
            cameraAdapter.updateHeaderChecked(headerPos, false);
        }
        albumAdapter.notifyDataSetChanged();
        headerPos = albumList.getHeaderViewPosition();
        if (headerPos != AdapterView.INVALID_POSITION) {
            albumAdapter.updateHeaderChecked(headerPos, false);
        }
    }

    /**
     * Shows the loading state, then scans on a new thread. hideLoading and bind run when message 0
     * arrives.
     */
    public void setData() {
        activity.showLoading();
        new Thread() {
            @Override
            public void run() {
                super.run();
                loadPictures(false);
            }

        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 ends the initial load. Setting loaded enables refreshes driven by the
        // observer.
        if (msg.what == 0) {
            activity.hideLoading();
            bind();
            loaded = true;
        }  else if (msg.what == 1) {
            // Every picture still present in the latest scan carries that scan's time. Anything
            // with another timestamp is gone from the media store and is dropped here. This is the
            // second half of the marking done in loadPictures(true).
            long time = Long.valueOf(msg.obj.toString());
            
            int camLen = cameraGroups.size();
            // Walks backwards so that remove(i) only shifts groups that were already visited.
            for (int i = camLen - 1; i > -1; i--) {
                List<ShareBase> list = cameraGroups.get(i).items;
                // Stale items are collected first and removed afterwards, because removing from a
                // list inside its own for-each loop throws ConcurrentModificationException.
                List<ShareBase> temp = new ArrayList<ShareBase>();
                for (ShareBase sb : list) {
                    if (sb.timestamp != time) {
                        activity.onProgressShownWithMessage((ShareMedia)sb, cameraGroups.get(i).title);
                        temp.add(sb);
                    }
                }
                list.removeAll(temp);
                // A group that lost its last item is removed, so an empty group never stays on
                // screen.
                if (list.size() < 1) {
                    cameraGroups.remove(i);
                }
            }
            
            int albLen = albumGroups.size();
            for (int i = albLen - 1; i > -1; i--) {
                List<ShareBase> list = albumGroups.get(i).items;
                List<ShareBase> temp = new ArrayList<ShareBase>();
                for (ShareBase sb : list) {
                    if (sb.timestamp != time) {
                        activity.onProgressShownWithMessage((ShareMedia)sb, albumGroups.get(i).title);
                        temp.add(sb);
                    }
                }
                list.removeAll(temp);
                if (list.size() < 1) {
                    albumGroups.remove(i);
                }
            }

            refreshData(true);
            // The visible counts change only after stale items are gone. The pending totals count
            // only the files that passed the size and hidden-file filters in this scan.
            cameraCount = pendingCameraCount;
            allCount = pendingAllCount;
            if (showingCamera) {
                categoryTitle.setText("手机相册"+"   (" + cameraCount +")");
                if(cameraGroups.size() != 0){
                	noDataView.setVisibility(View.GONE);
                }else{
                	noDataView.setVisibility(View.VISIBLE);
                }
            } else {
                categoryTitle.setText("系统图片"+"   (" + allCount +")");
                if(albumGroups.size() != 0){
                	noDataView.setVisibility(View.GONE);
                }else{
                	noDataView.setVisibility(View.VISIBLE);
                }
            }
            activity.refreshSelectionInfo();
        }

        // Returning false also lets the Handler's own handleMessage run.
        return false;
    }

    public void syncHeaderState(int pos) {
        // bind() gives id 21 to the camera adapter and 22 to the album adapter, so each id
        // recomputes the group states of the other list. Camera shots are listed in both lists.
        if (pos == 21) {
            int len = albumGroups.size();
            int headerPos = albumList.getHeaderViewPosition();
            for (int i = 0; i < len; i++) {
                ShareGroup group = albumGroups.get(i);
                group.expanded = true;
                int count = group.items.size();
                for (int g = 0; g < count; g++) {
                    if (!((ShareMedia) group.items.get(g)).enabled) {
                        group.expanded = false;
                        break;
                    }
                }
            }
            albumAdapter.notifyDataSetChanged();
            if (headerPos != AdapterView.INVALID_POSITION) {
                albumAdapter.updateHeaderChecked(headerPos, albumGroups.get(headerPos).expanded);
            }
        } else if (pos == 22) {
            int len = cameraGroups.size();
            int headerPos = cameraList.getHeaderViewPosition();
            for (int i = 0; i < len; i++) {
                ShareGroup group = cameraGroups.get(i);
                group.expanded = true;
                int count = group.items.size();
                for (int g = 0; g < count; g++) {
                    if (!((ShareMedia) group.items.get(g)).enabled) {
                        group.expanded = false;
                        break;
                    }
                }
            }
            cameraAdapter.notifyDataSetChanged();
            if (headerPos != AdapterView.INVALID_POSITION) {
                cameraAdapter.updateHeaderChecked(headerPos, cameraGroups.get(headerPos).expanded);
            }
        }

    }

    /**
     * Unregisters the observer registered in initViews.
     */
    public void unregisterObserver(){
        handler.removeCallbacks(refreshTask);
        if (observerRegistered) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Runs a reload that was deferred while the activity was not resumed, after 500 ms. Does
     * nothing before the first load or when no change arrived.
     */
    public void scheduleRefresh() {
        if (loaded) {
            if (pendingRefresh) {
                pendingRefresh = false;
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 500);
            }
        }
    }

}
