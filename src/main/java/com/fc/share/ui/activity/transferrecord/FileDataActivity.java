/*
 * Browses the folder given by the dirName and dirPath extras, listing its entries on a background
 * thread and showing subfolders before files. Each load is tagged with an increasing sequence
 * number, and the main-thread Handler drops any result that is not from the most recent load. A
 * stack of paths tracks depth: enterDir pushes and loads a subfolder, and the on-screen back
 * button pops and reloads the parent. The shown path replaces the storage root with that storage's
 * display name.
 */
package com.fc.share.ui.activity.transferrecord;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件浏览
 */
public class FileDataActivity extends BaseActivity implements Handler.Callback, OnConfirmListener {

    private ViewTitle viewTitle;

    private Handler handler;
    private ListView listView;
    private TextView folderText;
    private ImageView backButton;

    private List<ShareOption> dirs;
    private List<ShareOption> files;
    /**
     * Incremented on the main thread by each loadFiles call; results carrying an older value are
     * discarded.
     */
    private int loadSeq;

    /**
     * The bottom entry is the starting dirPath and the size is the current depth; back stays
     * unclickable while it holds one entry.
     */
    private List<String> pathStack;
    private String storagePath;// 所在存储的根路径，显示时替换为存储名称
    private String storageName;
    private String dirPath;
    private String dirName;
    private FileDataAdapter adapter;

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread after a load. Dirs are sorted, then files are sorted and
        // appended, so folders come first. The adapter gets the dirs list itself; each load
        // builds new lists, and only the latest load's result is shown.
        hideLoading();
        switch (msg.what) {
            case 1:
                if (msg.arg1 != loadSeq) {
                    break;
                }
                Object[] result = (Object[]) msg.obj;
                dirs = (List<ShareOption>) result[0];
                files = (List<ShareOption>) result[1];
                if (dirs.size() > 0) {
                    ShareUtil.sortFiles(dirs);
                }
                if (files.size() > 0) {
                    ShareUtil.sortFiles(files);
                    dirs.addAll(files);
                }
                adapter.setItems(dirs);
                break;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_filedir);
        initViews31();
        initData();
    }

    private void initViews31() {
        dirName = getIntent().getStringExtra("dirName");
        dirPath = getIntent().getStringExtra("dirPath");
        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.setTitleText(this, dirName);
        folderText = (TextView) findViewById(R.id.folder);
        backButton = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list);
        handler = new Handler(this);
        pathStack = new ArrayList<String>();
    }

    private void initData() {
        adapter = new FileDataAdapter(this);
        listView.setAdapter(adapter);
        // 先获取可以显示的存储目录
        List<TransferTask> entries = ShareUtil.getStorageList(getApplicationContext(),
                ShareUtil.getStorageRoots());
        // Picks the first storage root whose path prefixes dirPath, so the label uses the root
        // that the folder lives under.
        for (TransferTask entry : entries) {
            if (dirPath.startsWith(entry.target)) {
                storagePath = entry.target;
                storageName = entry.fileName;
                break;
            }
        }
        backButton.setClickable(false);
        files = new ArrayList<ShareOption>();
        dirs = new ArrayList<ShareOption>();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // replaceFirst treats storagePath as a regular expression and swaps only its first match;
        // for example, /mnt/a/Music under root /mnt/a named X shows as X/Music.
        folderText.setText(dirPath.replaceFirst(storagePath, storageName));
        loadFiles(dirPath);
        pathStack.add(dirPath);
        backButton.setClickable(false);
    }

    private void goBack() {
        // Pops the current folder and reloads the one beneath it; this relies on back being
        // unclickable at depth one, because popping the last entry would leave nothing to read.
        pathStack.remove(pathStack.size() - 1);
        String p = pathStack.get(pathStack.size() - 1);
        folderText.setText(p.replaceFirst(storagePath, storageName));
        loadFiles(p);
        if (pathStack.size() == 1) {
            backButton.setClickable(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key closes the whole browser instead of climbing the path stack;
            // only the on-screen button goes up a level.
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

    public void enterDir(ShareOption dir) {
        // The stacked path is built from the parent entry plus the name, while the load uses
        // dir.path from the listing; the label is extended by the same name.
        pathStack.add(pathStack.get(pathStack.size() - 1) + "/" + dir.name);
        folderText
                .setText(folderText.getText().toString() + "/" + dir.name);
        loadFiles(dir.path);
        backButton.setClickable(true);
    }

    public void loadFiles(final String path) {
        showLoading();
        // Taken before the thread starts, so the worker reports the sequence number of the request
        // it serves.
        final int seq = ++loadSeq;
        new Thread() {
            public void run() {
                File file = new File(path);
                // listFiles gives null for a path that is not a readable directory; both lists
                // then stay empty and an empty listing is posted.
                File[] list = file.listFiles();
                final List<ShareOption> files = new ArrayList<ShareOption>();
                final List<ShareOption> dirs = new ArrayList<ShareOption>();

                if (list != null && list.length > 0) {
                    for (File subFile : list) {
                        ShareOption option = new ShareOption();
                        option.name = subFile.getName();
                        option.path = subFile.getPath();
                        if (subFile.isDirectory()) {
                            // Folders get level 1 and active true; files get a level from
                            // FileCategory, active false and their size.
                            option.level = 1;
                            option.active = true;
                            dirs.add(option);
                        } else {
                            option.level = FileCategory.getCategory(option.name);
                            option.active = false;
                            option.size = ShareUtil.getFileSize(subFile);
                            files.add(option);
                        }
                    }
                }
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = seq;
                msg.obj = new Object[]{dirs, files};
                handler.sendMessage(msg);
            }
        }.start();
    }
}
