/*
 * Lists installed apps as a user group and, when the set_show_sysapp setting is on, a system
 * group, so they can be chosen in the file chooser. setData scans packages on a worker thread, and
 * message 0 then builds the adapter and sets loaded. After that, package-added and fully-removed
 * broadcasts schedule a debounced rescan; its fresh groups are appended to groups, and message 1
 * drops every item whose timestamp differs from that scan's time. syncChecks and clearChecks treat
 * each group's expanded flag as its all-checked state.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.fc.share.ui.activity.choicefile.pinnedlistview.AppGridAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewPageApp extends RelativeLayout implements Handler.Callback {

    private ChoiceFileActivity activity;
    private PinnedExpandaledListView listView;
    private AppGridAdapter adapter;
    private List<ShareGroup> groups;
    private Handler handler;

    private PackageChangeReceiver packageReceiver;
    private RefreshTask refreshTask;
    /**
     * loaded keeps broadcasts from starting a refresh until the first load has built the adapter;
     * receiverRegistered guards unregisterReceiver.
     */
    private boolean loaded, receiverRegistered;

    public ViewPageApp(ChoiceFileActivity context) {
        super(context);
        activity = context;

        inflate(context, R.layout.view_page_app, this);
        initViews();
    }

    private void initViews() {
        handler = new Handler(this);
        listView = (PinnedExpandaledListView) findViewById(R.id.listView);
        listView.setExpandType(true);
        groups = new ArrayList<ShareGroup>();
        packageReceiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);
        receiverRegistered = true;
        refreshTask = new RefreshTask();
    }

    class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the added and fully-removed actions trigger a refresh; PACKAGE_REMOVED is in
            // the filter but is ignored here.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                    || action.equals("android.intent.action.PACKAGE_FULLY_REMOVED")) {
                Logger.logError("tag", "-------onChange--------");
                if (loaded) {
                    // Removing the pending task before reposting it debounces bursts, so several
                    // broadcasts within a second collapse into one rescan a second after the last
                    // one.
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, 1 * 1000);
                }
            }
        }
    }

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            // The task itself runs on the handler's thread, so it starts a new thread for the
            // package scan, which queries PackageManager and reads file sizes.
            new Thread() {
                @Override
                public void run() {
                    loadApps(true);
                }
            }.start();
        }
    }

    /**
     * With changed false, the scan appends straight into groups and ends with message 0. With
     * changed true, it fills a fresh list, stamps each item with refreshTime, and hands the list
     * to the handler's thread.
     */
    private void loadApps(boolean changed) {
        long refreshTime = System.currentTimeMillis();
        final List<ShareGroup> loadedGroups = changed ? new ArrayList<ShareGroup>() : groups;
        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        ShareItem appInfo;
        List<ShareBase> appItems = new ArrayList<ShareBase>();
        List<ShareBase> sysItems = new ArrayList<ShareBase>();
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // Skips only packages that are both system packages and have no launcher intent, so
            // every user app and every launchable system app is kept.
            if (pm.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName) == null
                    && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                continue;
            }
            appInfo = new ShareItem();
            appInfo.name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            appInfo.summary = packageInfo.applicationInfo.packageName;
            appInfo.path = packageInfo.applicationInfo.sourceDir;
            File file = new File(appInfo.path);
            appInfo.count = 2;
            appInfo.title = file.getName();
            appInfo.size = ShareUtil.getFileSize(file);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // The lists start empty on each scan, so this lookup only stops a package name
                // that appears twice from being added twice; a match just gets the current stamp.
                if (changed) {
                    boolean contained = false;
                    for (ShareBase item : sysItems) {
                        if (((ShareItem) item).summary.equals(appInfo.summary)) {
                            contained = true;
                            item.timestamp = refreshTime;
                            break;
                        }
                    }
                    if (!contained) {
                        appInfo.timestamp = refreshTime;
                        sysItems.add(appInfo);
                    }
                } else {
                    sysItems.add(appInfo);
                }
            } else {
                if (changed) {
                    boolean contained = false;
                    for (ShareBase item : appItems) {
                        if (((ShareItem) item).summary.equals(appInfo.summary)) {
                            contained = true;
                            item.timestamp = refreshTime;
                            break;
                        }
                    }
                    if (!contained) {
                        appInfo.timestamp = refreshTime;
                        appItems.add(appInfo);
                    }
                } else {
                    // Only the first load moves this app's own package to the head of the user
                    // list; a rescan keeps PackageManager order.
                    if (appInfo.summary.equals(activity.getPackageName())) {
                        appItems.add(0, appInfo);
                    } else {
                        appItems.add(appInfo);
                    }
                }
            }
        }
        ShareGroup group = new ShareGroup();
        group.title = getContext().getResources().getString(R.string.choicefile_user_app);
        group.items = appItems;
        group.expanded = false;
        if (appItems.size() > 0) {
            loadedGroups.add(group);
        }

        // With the setting off, system apps are still collected into sysItems, but no group is
        // built for them.
        boolean showsys = SettingsStore.getInstance().getBoolean("set_show_sysapp", false);
        if (showsys) {
            ShareGroup sysGroup = new ShareGroup();
            sysGroup.title = getContext().getResources().getString(R.string.choicefile_sys_app);
            sysGroup.items = sysItems;
            sysGroup.expanded = false;
            if (sysItems.size() > 0) {
                loadedGroups.add(sysGroup);
            }
        }

        // A rescan's groups end up beside the old ones. Message 1 keeps only items stamped
        // refreshTime, which clears out the old copies and then removes the emptied old groups.
        // Example: old items stamped 1000 and a rescan at 2000 leave only the new items stamped
        // 2000.
        if (changed) {
            final Message msg = new Message();
            msg.what = 1;
            msg.obj = refreshTime;
            // Added and filtered in one step, so an overlapping refresh can't drop these groups.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    groups.addAll(loadedGroups);
                    handleMessage(msg);
                }
            });
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Called only from message 0. Other methods change the shared groups list in place and then
     * call notifyDataSetChanged.
     */
    private void initAdapter() {
        adapter = new AppGridAdapter(activity, 1, groups);
        listView.setAdapter(adapter, 1);
        listView.expandAllGroups(-1);
    }

    /**
     * Needs the adapter, so it must not run before message 0. Unchecks every group and, unless the
     * header position is -1, the pinned header too.
     */
    public void clearChecks() {
        for (ShareGroup group : groups) {
            group.expanded = false;
        }
        adapter.notifyDataSetChanged();

        int pos = listView.getHeaderViewPosition();
        if (pos != -1) {
            adapter.updateHeaderChecked(pos, false);
        }
    }

    /**
     * A group counts as checked only when all its items are enabled; the loop stops at the first
     * unchecked item. An empty group stays checked because the loop never runs.
     */
    public void syncChecks() {
        for (ShareGroup group : groups) {
            int itemCount = group.items.size();
            group.expanded = true;
            for (int j = 0; j < itemCount; j++) {
                if (!group.items.get(j).enabled) {
                    group.expanded = false;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();

        int pos = listView.getHeaderViewPosition();
        if (pos != -1) {
            adapter.updateHeaderChecked(pos, groups.get(pos).expanded);
        }
    }

    /**
     * Cancels a pending debounced refresh before unregistering; a scan thread that is already
     * running can still post its result.
     */
    public void unregisterReceiver() {
        handler.removeCallbacks(refreshTask);
        if (receiverRegistered) {
            activity.unregisterReceiver(packageReceiver);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            activity.hideLoading();
            initAdapter();
            loaded = true;
        } else if (msg.what == 1) {
            long timestamp = Long.valueOf(msg.obj.toString());
            // Walking from the end keeps the remaining indices valid when groups.remove(i) drops
            // an emptied group.
            for (int i = groups.size() - 1; i > -1; i--) {
                List<ShareBase> items = groups.get(i).items;
                List<ShareBase> remove = new ArrayList<ShareBase>();
                for (ShareBase item : items) {
                    // Each dropped item goes to the activity's onDialogDismissed and is collected
                    // first, so the list is not changed while it is being iterated.
                    if (item.timestamp != timestamp) {
                        activity.onDialogDismissed((ShareItem) item);
                        remove.add(item);
                    }
                }
                items.removeAll(remove);
                if (items.size() < 1) {
                    groups.remove(i);
                }
            }
            syncChecks();
            activity.refreshSelectionInfo();
        }
        return false;
    }

    /**
     * Starts the first load. The scan runs off the handler's thread, and message 0 hides the
     * loading indicator shown here.
     */
    public void setData() {
        activity.showLoading();
        new Thread() {
            @Override
            public void run() {
                super.run();
                loadApps(false);
            }
        }.start();
    }

}
