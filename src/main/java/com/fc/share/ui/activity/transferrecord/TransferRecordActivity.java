/*
 * Shows the saved transfer records as an expandable list whose groups all stay open. Records are
 * read from TaskRecordDao on a worker thread, which posts message 0 so the main thread can show an
 * empty-state text when there are none, hand the groups to the adapter and expand them.
 * deleteRecord removes the files behind one group on another worker thread while a modal progress
 * dialog is shown, and message 4 closes that dialog when deletion ends.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.PauseOnScrollListener;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.List;

public class TransferRecordActivity extends BaseActivity implements Handler.Callback, OnConfirmListener {
    private ViewTitle viewTitle;
    private Handler handler;
    private ExpandableListView listView;
    private TransferRecordAdapter adapter;
    /**
     * Assigned by the loading thread and read only after message 0 arrives through the main-thread
     * Handler.
     */
    private List<TransferGroup> records;
    private TextView noDataText;
    /**
     * Created in deleteRecord; message 4 stops its animation and closes it.
     */
    private DialogController progressDialog4;

    @Override
    public boolean handleMessage(Message msg) {
        // 获取录并显示
        if (msg.what == 0) {
            hideLoading();
            // An empty list still goes to the adapter and through expandAllGroups, which then has
            // nothing to open.
            if (records.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText(R.string.no_data_transfer_record);
            }
            adapter.setGroups(records);
            expandAllGroups();
        } else if (msg.what == 4) {// 清空记录完毕
            progressDialog4.stopAnimation();
            progressDialog4.cancelDialog();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_transfer_record);
        initViews32();
        refreshRecords();
    }

    private void initViews32() {
        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.setTitleText(this, "收发记录");
        noDataText = (TextView) findViewById(R.id.noData);
        noDataText.setVisibility(View.INVISIBLE);
        listView = (ExpandableListView) findViewById(R.id.listViewRecord);
        adapter = new TransferRecordAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning true consumes the click, so groups cannot be collapsed once
                // expandAllGroups opens them.
                return true;
            }
        });

        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, true));
        handler = new Handler(this);
    }

    private void expandAllGroups() {
        // Must run after setGroups so that the count reflects the new records.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
    }

    private void refreshRecords() {
        loadRecordsInBackground();
    }

    private void loadRecordsInBackground() {
        showLoading();
        new Thread() {
            public void run() {
                super.run();
                // The field is replaced on the worker thread; the Handler message posted next is
                // what hands the records to the main thread.
                records = TaskRecordDao.getInstance().loadTasks();
                handler.sendEmptyMessage(0);
            };
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

    public void onStateChanged(int visibility) {
        noDataText.setVisibility(visibility);
    }

    public void deleteRecord(final TransferGroup group) {
        new Thread() {

            @Override
            public void run() {
                List<TransferSection> sections = group.sections;
                if (sections != null) {
                    int sectionCount = sections.size();
                    for (int i = 0; i < sectionCount; i++) {
                        TransferSection section = sections.get(i);
                        if (section.items != null && section.items.size() > 0) {
                            List<FileItem> items = section.items;
                            for (FileItem item : items) {
                                File itemFile = new File(item.localPath);
                                deleteRecursively(itemFile);
                                // After each category 3 item is deleted, a media scanner broadcast
                                // is sent for its file URI so that the scanner rechecks that path.
                                if (section.category == 3) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + item.localPath));
                                    sendBroadcast(intent);
                                }
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(4);
            }
        }.start();
        // The dialog is built after the thread starts, but when deleteRecord runs on the main
        // thread, message 4 cannot be handled until this method returns, so progressDialog4 is
        // already set when handleMessage uses it.
        progressDialog4 = new DialogController(this);
        progressDialog4.show(14, new DialogCallback() {});
        progressDialog4.startAnimation();
        // The dialog cannot be dismissed by back or an outside touch, so it stays until message 4
        // closes it.
        progressDialog4.setCancelable(false);
        progressDialog4.setCanceledOnTouchOutside(false);
        progressDialog4.showDialog();
    }

    /**
     * Deletes a file or a whole directory tree depth-first; a path that does not exist is left
     * alone.
     */
    public void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        // Children are removed before their directory because File.delete does not remove a
        // non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // 目录无法读取时 listFiles 返回 null
            if (files != null) {
                for (File file2 : files) {
                    deleteRecursively(file2);
                }
            }
        }
        file.delete();
    }
}
