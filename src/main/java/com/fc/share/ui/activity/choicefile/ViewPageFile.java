/*
 * Browses files so they can be chosen in the chooser. setData adds one SdcardListItem per storage
 * root and passes the activity and this view to ViewPageFileDocuments. Picking a root, the receive
 * folder or a category swaps the root layout for the file list and sets up the ViewPageFileTitle
 * crumbs. setFileListData reads a directory on a worker thread and posts message 1, which hides
 * the loading indicator, sorts folders and files separately and shows folders first.
 * currentCategory records the category on screen so updateList drops results for any other one.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.PauseOnScrollListener;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.ui.model.TransferTask;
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

public class ViewPageFile extends RelativeLayout implements Handler.Callback {

    private ChoiceFileActivity activity;
    private ListView listView;
    private FileListAdapter adapter;
    private LinearLayout rootPathLayout, fileListLayout;
    private RelativeLayout recvFileLayout;
    private ViewPageFileDocuments documents;
    private ViewPageFileTitle pathTitle;
    private LayoutInflater inflater;
    private TextView noDataView;
    /**
     * Set by showPath and reset to 0 by showRoot; updateList ignores results for any other
     * category.
     */
    private int currentCategory;

    // store system disks path and etc.
    private List<TransferTask> storageItems;
    private Handler handler;
    /**
     * Hold the last listing received by handleMessage, replaced on each message 1, with fileItems
     * appended into folderItems.
     */
    private List<ShareOption> folderItems, fileItems;

    public ViewPageFile(ChoiceFileActivity context) {
        super(context);
        activity = context;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_page_file, this);
        initViews();
        handler = new Handler(this);
    }

    private void initViews() {
        rootPathLayout = (LinearLayout) findViewById(R.id.rootPath);
        recvFileLayout = (RelativeLayout) findViewById(R.id.recvFileRL);
        documents = (ViewPageFileDocuments) findViewById(R.id.doc);
        recvFileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receive folder is matched to the first storage root whose path is a prefix
                // of it. With no match, the first crumb gets an empty path and title.
                String recvPath = ShareUtil.getSaveDir(1);
                String rootPath = "";
                String rootTitle = "";
                if (storageItems != null) {
                    for (TransferTask task : storageItems) {
                        if (recvPath.startsWith(task.target)) {
                            rootTitle = task.fileName;
                            rootPath = task.target;
                            break;
                        }
                    }
                }
                // Crumbs are built by hand: root, the receive dir's parent, then the receive dir.
                // The last title is fixed.
                File parent = new File(recvPath).getParentFile();
                // Example: a receive dir /storage/x/app/files under root /storage/x gives the
                // crumbs /storage/x, /storage/x/app and /storage/x/app/files.
                String[] paths = { rootPath, parent.getPath(), recvPath };
                String[] titles = { rootTitle, parent.getName(), "files" };
                rootPathLayout.setVisibility(View.GONE);
                fileListLayout.setVisibility(View.VISIBLE);
                pathTitle.attachPaths(ViewPageFile.this, paths, titles);
                adapter.clear();
                setFileListData(recvPath, 0);
            }
        });
        noDataView = (TextView) findViewById(R.id.noData);
        noDataView.setVisibility(View.GONE);
        fileListLayout = (LinearLayout) findViewById(R.id.fileRL);
        pathTitle = (ViewPageFileTitle) this.findViewById(R.id.filePathTitle);
        listView = (ListView) findViewById(R.id.list);
        adapter = new FileListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        rootPathLayout.setVisibility(View.GONE);
        fileListLayout.setVisibility(View.GONE);
        storageItems = new ArrayList<TransferTask>();
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Values 1, 2 and 3 call getDoc, getZip and getEbook on documents; any other value just leaves
     * the list cleared and the empty view hidden.
     */
    public void showCategory(int category) {
        adapter.clear();
        noDataView.setVisibility(View.GONE);
        switch (category) {
            case 1:
                documents.getDoc();
                break;

            case 2:
                documents.getZip();
                break;

            case 3:
                documents.getEbook();
                break;
        }
    }

    /**
     * Fills the list from what documents already holds for this category and shows the empty view
     * when that is empty.
     */
    public void showPath(int category, String title) {
        currentCategory = category;
        rootPathLayout.setVisibility(View.GONE);
        fileListLayout.setVisibility(View.VISIBLE);
        pathTitle.attachDocType(this, category, title);
        adapter.clear();
        adapter.setItems(documents.getListByType(category));
        if (adapter.getCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Results for a category no longer on screen are dropped, so a late load cannot overwrite
     * another view.
     */
    public void updateList(int category, List<ShareOption> items) {
        if (currentCategory != category) {
            return;
        }

        adapter.setItems(items);
        if (items.size() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    public void openFile(ShareOption option) {
        activity.addFileItem(option);
    }

    /**
     * position travels through message 1 as arg1 and is restored as the list's selection once the
     * directory loads.
     */
    public void refreshDirectory(String path, int position) {
        adapter.clear();
        setFileListData(path, position);
    }

    public void showPathParts(String path, String display) {
        rootPathLayout.setVisibility(View.GONE);
        fileListLayout.setVisibility(View.VISIBLE);
        pathTitle.attachPath(this, path, display);
        adapter.clear();
        setFileListData(path, 0);
    }

    public void navigateTo(String path, String display) {
        pathTitle.addPathItem(path, display);
        adapter.clear();
        setFileListData(path, 0);
    }

    public void sortItems(List<ShareOption> items) {
        Collections.sort(items, new Comparator<ShareOption>() {
            @Override
            public int compare(ShareOption o1, ShareOption o2) {
                return compareNames(o1, o2);
            }

            public int compareNames(ShareOption o1, ShareOption o2) {
                String n1 = o1.name;
                String n2 = o2.name;
                // A Collator is created on every comparison and its result clamped to -1, 0 or 1.
                // Names compare under Chinese-locale rules, and equal names keep their order
                // because Collections.sort is stable.
                Collator c = Collator.getInstance(Locale.CHINESE);
                return (c.compare(n1, n2) < 0 ? -1 : (c.compare(n1, n2) > 0 ? 1 : 0));
            }
        });
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the option to the activity's removeFileItem; openFile is the path that calls
     * addFileItem.
     */
    public void onItemSelected(ShareOption option) {
        activity.removeFileItem(option);
    }

    /**
     * Records the first visible row on the crumb bar before pushing the folder, then lists the
     * folder from the top.
     */
    public void enterDirectory(ShareOption option) {
        int first = listView.getFirstVisiblePosition();
        pathTitle.setListIndex(first);
        navigateTo(option.path, option.name);
    }

    /**
     * Resetting currentCategory to 0 makes updateList ignore category results that arrive after
     * leaving a category.
     */
    public void showRoot() {
        currentCategory = 0;
        adapter.setItems(new ArrayList<ShareOption>());
        rootPathLayout.setVisibility(View.VISIBLE);
        fileListLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    /**
     * step back one level in the path title
     *
     * @return false if the storage root list is already shown
     */
    public boolean goBack() {
        if (rootPathLayout.getVisibility() == View.VISIBLE) {
            return false;
        }
        pathTitle.goBack();
        return true;
    }

    // =================================================================
    // ---------event handle
    //==================================================================

    @Override
    public boolean handleMessage(Message msg) {
        // Loading is hidden for any message, though only what 1 carries data.
        activity.hideLoading();
        if (msg.what == 1) {
            Object[] lists = (Object[]) msg.obj;
            folderItems = (List<ShareOption>) lists[0];
            fileItems = (List<ShareOption>) lists[1];
            // Folders and files are sorted separately and files are appended after folders, so
            // folders come first; folderItems becomes the adapter's list.
            if (folderItems.size() > 0) {
                sortItems(folderItems);
            }
            if (fileItems.size() > 0) {
                sortItems(fileItems);
                folderItems.addAll(fileItems);
            }
            adapter.setItems(folderItems);
            // An arg1 of 0 opens the list at the top; any other value restores a saved scroll row.
            if (msg.arg1 != 0) {
                listView.setSelection(msg.arg1);
            }
        }
        return false;
    }

    public void setData() {
        fileItems = new ArrayList<ShareOption>();
        folderItems = new ArrayList<ShareOption>();
        storageItems.clear();
        rootPathLayout.setVisibility(View.VISIBLE);
        fileListLayout.setVisibility(View.GONE);

        // The old entries are cleared before reassigning, and the null check below adds no root
        // rows when getStorageList yields null.
        storageItems = ShareUtil.getStorageList(activity.getApplicationContext(), ShareUtil.getStorageRoots());

        if (storageItems != null) {
            SdcardListItem item;
            int count = storageItems.size();
            for (int i = 0; i < count; i++) {
                item = new SdcardListItem(this);
                item.setData(storageItems.get(i));
                rootPathLayout.addView(item);
            }
        }

        documents.setData(activity, this);
    }

    /**
     * Shows the loading indicator, then lists the directory on a new thread; the result always
     * comes back as message 1, which hides the indicator.
     */
    public void setFileListData(final String path, final int position) {

        activity.showLoading();
        new Thread() {
            @Override
            public void run() {
                // listFiles returns null when path is not a readable directory; both lists then
                // stay empty, and an empty listing is still sent.
                File[] files = new File(path).listFiles();
                List<ShareOption> fileItems = new ArrayList<ShareOption>();
                List<ShareOption> folderItems = new ArrayList<ShareOption>();
                if (null != files && files.length > 0) {
                    for (File file : files) {
                        // The hidden-file setting is read again for each entry; with it off,
                        // hidden entries are skipped.
                        boolean showhide = SettingsStore.getInstance().getBoolean("set_show_hidefile", false);
                        if (!showhide && file.isHidden()) {
                            continue;
                        }

                        ShareOption option = new ShareOption();
                        option.name = file.getName();
                        option.path = file.getPath();
                        option.count = 1;
                        List<ShareOption> items;
                        // Folders get level 1, active true and size 0; files get a level from
                        // FileCategory by name, plus their real size.
                        if (file.isDirectory()) {
                            option.level = 1;
                            option.active = true;
                            option.size = 0;
                            items = folderItems;
                        } else {
                            option.level = FileCategory.getCategory(option.name);
                            option.active = false;
                            option.size = ShareUtil.getFileSize(file);
                            items = fileItems;
                        }
                        items.add(option);

                        // enabled mirrors whether the activity already has this option chosen, so
                        // checks stay in place when moving between folders.
                        if (activity.isChosen(option)) {
                            option.enabled = true;
                        } else {
                            option.enabled = false;
                        }
                    }
                }

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = position;
                // These local lists shadow the fields of the same names; the fields are only set
                // when message 1 arrives on the handler's thread.
                msg.obj = new Object[] { folderItems, fileItems };
                handler.sendMessage(msg);
            }
        }.start();
    }
}
