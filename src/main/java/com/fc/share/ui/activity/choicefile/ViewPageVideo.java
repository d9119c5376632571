/*
 * Shows the device's videos from MediaStore, grouped by bucket name in a pinned expandable list,
 * and keeps the groups in step with MediaStore changes. setData runs loadVideos on a worker
 * thread, which fills buckets and posts message 0 so handleMessage builds the adapter on the
 * handler's thread. A ContentObserver schedules RefreshTask, which reloads with refresh set and
 * stamps every row still present with one timestamp; message 1 then drops unstamped entries and
 * empty groups. Changes before the first load are ignored, and while the activity is not resumed
 * they only set pendingRefresh for scheduleRefresh.
 */
package com.fc.share.ui.activity.choicefile;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.activity.choicefile.pinnedlistview.VideoListAdapter;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPageVideo extends RelativeLayout implements Handler.Callback
{

    private ChoiceFileActivity activity;
    private TextView emptyView;
    private PinnedExpandaledListView listView;
    private VideoListAdapter adapter;
    private Handler handler;
    /**
     * Groups keyed by BUCKET_DISPLAY_NAME and matched with TextUtils.equals, so rows with a null
     * bucket name share one group; filled in cursor order.
     */
    private List<ShareGroup> buckets;
    /**
     * Set when a change arrives while the activity is not resumed, so scheduleRefresh can run that
     * refresh later.
     */
    private boolean pendingRefresh;
    /**
     * Stays false until message 0 is handled, and observer callbacks are ignored until then.
     */
    private boolean dataLoaded;
    private VideoChangeObserver observer;
    private boolean observerRegistered;
    private RefreshTask refreshTask;
    public static final String[] VIDEO_PROJECTION = new String[] { MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MINI_THUMB_MAGIC,MediaStore.Video.Media.DURATION,MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
    /**
     * Runs on the worker thread for the first load and on the handler's thread for refreshes,
     * adding to buckets in place. On a refresh, ts marks every row seen in this pass. An item
     * already in its group by path only gets its timestamp updated, so the existing object and its
     * enabled flag survive; new items are added with ts.
     */
    private void loadVideos(boolean refresh)
    {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = activity.getContentResolver().query(uri, VIDEO_PROJECTION, null, null, null);
        long ts = System.currentTimeMillis();
        Logger.logInfo("tag","refresh video cursor");
        if (cursor != null)
        {
            Logger.logInfo("tag","refresh video cursor.size=="+cursor.getCount());
            while (cursor.moveToNext())
            {
                boolean added = false;
                ShareCollection item = new ShareCollection();
                // createdAt holds the row's _ID and updatedAt its DATE_ADDED value; total holds
                // DURATION in milliseconds, which the 1000 check below relies on.
                item.createdAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                item.name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                item.updatedAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                item.name2 = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                item.total = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                item.count = 5;
                item.size = ShareUtil.getFileSize(item.path);
                item.count2 = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.MINI_THUMB_MAGIC));
    
                if (TextUtils.isEmpty(item.name))
                    item.name = ShareUtil.getFileName(item.path);
    
                // if file size < 1, ignore the item
                if (item.size < 1)
                    continue;
                
                // if file duration < 1s ,ignore the item
                if (item.total <1000)
                    continue;
    
                // Skipped rows never get the timestamp, so on a refresh an earlier entry for the
                // same path is dropped by message 1. Kept rows go to the first group whose title
                // matches their bucket name.
                int size = buckets.size();
                for (int i = 0; i < size; i++)
                {
                    if (TextUtils.equals(buckets.get(i).title, item.name2))
                    {
                        List<ShareBase> items = buckets.get(i).items;
                        // Without refresh, rows are appended with no duplicate check.
                        if (refresh)
                        {
                            boolean add = true;
                            for (ShareBase it : items)
                            {
                                if (it.path.equals(item.path))
                                {
                                    it.timestamp = ts;
                                    add = false;
                                    break;
                                }
                            }
                            if (add)
                            {
                                item.timestamp = ts;
                                items.add(item);
                            }
                        }
                        else
                        {
                            items.add(item);
                        }
                        added = true;
                        break;
                    }
                }
    
                // No group matched, so a new one is started. Its expanded flag is recomputed from
                // the items' enabled flags when expandAll runs.
                if (!added)
                {
                    ShareGroup group = new ShareGroup();
                    group.title = item.name2;
                    group.expanded = false;
                    group.items = new ArrayList<ShareBase>();
                    if (refresh)
                        item.timestamp = ts;
                    group.items.add(item);
                    buckets.add(group);
                }
            }
            cursor.close();
        }
    
        // Results reach the UI only through the handler: message 1 carries ts, boxed as Long, for
        // the sweep, and message 0 builds the adapter.
        if (refresh)
        {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = ts;
            handler.sendMessage(msg);
        }
        else
        {
            handler.sendEmptyMessage(0);
        }
    }
    public ViewPageVideo(ChoiceFileActivity activity)
    {
        super(activity);

        this.activity = activity;

        inflate(activity, R.layout.view_page_video, this);

        initViews();
    }
    private void initViews()
    {
        // The handler is bound to the constructing thread, so handleMessage and RefreshTask run
        // there, and the observer delivers onChange through it as well.
        handler = new Handler(this);
        emptyView = (TextView) findViewById(R.id.noData);
        emptyView.setVisibility(View.GONE);
        listView = (PinnedExpandaledListView) findViewById(R.id.listView);
        listView.setExpandType(true);
        buckets = new ArrayList<ShareGroup>();

        observer = new VideoChangeObserver(handler);
        // Registered with descendants set to true, so a change to any row under the video URI
        // triggers onChange until unregisterObserver runs.
        activity.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        observerRegistered = true;
        refreshTask = new RefreshTask();
    }
    
    class VideoChangeObserver extends ContentObserver
    {

        public VideoChangeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Logger.logInfo("tag","video-------onChange--------");
            // Each change while resumed cancels any queued refresh and posts a new one 3000 ms
            // out, so a burst of changes yields one reload 3 seconds after the last change.
            if (dataLoaded)
            {
                if (activity.resumed)
                {
                    pendingRefresh = false;
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, 3000);
                }
                else
                {
                    pendingRefresh = true;
                }
            }
        }

    }
    
    class RefreshTask implements Runnable
    {

        @Override
        public void run()
        {
            loadVideos(true);
        }

    }
    
    /**
     * Replaces the adapter rather than notifying the old one, then expands every group. The empty
     * text shows when there are no groups.
     */
    private void updateAdapter()
    {
        emptyView.setVisibility(buckets.size() == 0 ? View.VISIBLE : View.GONE);
        adapter = new VideoListAdapter(1,activity,3,buckets);
        listView.setAdapter(adapter,1);
        listView.expandAllGroups(-1);
    }

    /**
     * Clears expanded on every group and, if a header is pinned, clears its check. adapter is set
     * only by updateAdapter, so this needs the first load to have finished.
     */
    public void collapseAll()
    {
        int size = buckets.size();
        for (int i = 0; i < size; i++)
        {
            ShareGroup g = buckets.get(i);
            g.expanded = false;
        }
        adapter.notifyDataSetChanged();
        int pos = listView.getHeaderViewPosition();
        if (pos != -1)
            adapter.updateHeaderChecked(pos, false);
    }

    /**
     * Sets a group's expanded flag to true only if every item in it is enabled; for example, a
     * group of three items with one disabled ends false. The pinned header's check is then set
     * from its group's flag.
     */
    public void expandAll()
    {
        int size = buckets.size();
        for (int i = 0; i < size; i++)
        {
            ShareGroup g = buckets.get(i);
            int cc = g.items.size();
            g.expanded = true;
            for (int c = 0; c < cc; ++c)
            {
                ShareBase sd = g.items.get(c);
                if (!sd.enabled)
                {
                    g.expanded = false;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
        int pos = listView.getHeaderViewPosition();
        if (pos != -1)
            adapter.updateHeaderChecked(pos, buckets.get(pos).expanded);
    }

    /**
     * Cancels a queued refresh before unregistering, so no reload starts after the observer is
     * removed.
     */
    public void unregisterObserver()
    {
        handler.removeCallbacks(refreshTask);
        if (observerRegistered)
        {
            activity.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Runs a change held back by pendingRefresh after 500 ms, sooner than the 3000 ms delay used
     * in onChange.
     */
    public void scheduleRefresh()
    {
        if (dataLoaded && pendingRefresh)
        {
            pendingRefresh = false;
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 500);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.what == 0)
        {
            activity.hideLoading();
            updateAdapter();
            dataLoaded = true;
        }
        else if (msg.what == 1)
        {
            // msg.obj is the boxed ts from loadVideos, read back through its string form.
            long ts = Long.valueOf(msg.obj.toString());

            // Walks the groups from the end so buckets.remove(i) does not shift groups still to be
            // visited. Any entry not stamped with ts was not seen in the latest pass; it is
            // reported to onResultDismissed and removed, and a group left empty is removed too.
            for (int i = buckets.size() - 1; i > -1; i--)
            {
                List<ShareBase> list = buckets.get(i).items;
                List<ShareBase> dismissed = new ArrayList<ShareBase>();
                for (ShareBase sd : list)
                {
                    if (sd.timestamp != ts)
                    {
                        activity.onResultDismissed((ShareCollection) sd);
                        // Remove from list.
                        dismissed.add(sd);
                    }
                }
                // Entries are removed after the loop because removing inside the for-each could
                // throw ConcurrentModificationException.
                list.removeAll(dismissed);
                if (list.size() < 1)
                    buckets.remove(i);
            }

            // If the empty text was showing and groups now exist, a new adapter is built.
            // Otherwise the current adapter is refreshed through expandAll, and the empty text is
            // turned on when the last group has gone.
            if (emptyView.getVisibility() == View.VISIBLE)
            {
                if (buckets.size() > 0)
                    updateAdapter();
                else
                    expandAll();
            }
            else
            {
                if (buckets.size() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                expandAll();
            }
            // Runs after every sweep, since entries may have been dismissed.
            activity.refreshSelectionInfo();
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
    /**
     * Shows loading, then queries off the UI thread; hideLoading runs when message 0 arrives.
     */
    public void setData()
    {
        activity.showLoading();
        new Thread()
        {
            @Override
            public void run()
            {
                loadVideos(false);
            }
        }.start();
    }
}
