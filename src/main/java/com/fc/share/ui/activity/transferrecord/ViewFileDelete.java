/*
 * Shows one directory's entries for batch selection and deletion, with a ViewFileDeleteTitle
 * breadcrumb above a ListView driven by FileDeleteAdapter. setActivity must run before setData,
 * enterDirectory or loadDirectory, because it creates the adapter and stores the activity those
 * methods use. Each load lists the directory on a worker thread and passes the result back through
 * the Handler. The Handler drops results from any load but the latest, sorts directories and files
 * separately and puts directories first. The selection helpers set enabled on every entry of
 * fileList, and deleteSelected removes the enabled entries from disk and from the list.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fc.share.util.Logger;
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量管理界面
 * 
 */
public class ViewFileDelete extends LinearLayout implements Handler.Callback
{
    private ViewFileDeleteTitle title;// 标题
    private ListView listView;// 文件列表
    private FileDeleteAdapter adapter;
    private RecvFileActivity recvActivity;// 上下文
    /**
     * Holds the sorted plain files only while handleMessage appends them to fileList, and is
     * cleared right after.
     */
    private List<ShareOption> pendingFiles;// 从文件夹加载的文件
    /**
     * After a load, this is the same list object the adapter displays, with directories first.
     */
    private List<ShareOption> fileList; // 展示文件系统列表
    /**
     * Created in initViews on the constructing thread with this view as its callback, so
     * handleMessage runs on that thread rather than on the worker.
     */
    private Handler handler; // 加载文件可更新文件视图
    /**
     * Incremented by every load; a result that carries any other sequence number is stale.
     */
    private int loadSeq; // 最近一次加载请求的序号

    public ViewFileDelete(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        View.inflate(context, R.layout.view_file_delete, this);
        initViews();
    }

    private void initViews()
    {
        title = (ViewFileDeleteTitle) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.list);

        handler = new Handler(this);
        pendingFiles = new ArrayList<ShareOption>();
        fileList = new ArrayList<ShareOption>();
    }

    /**
     * Lists the directory on a worker thread, then posts message 1 to the handler. Directories go
     * to fileList with active=true and level 1. Files go to pendingFiles with a category level and
     * a size. Both lists are replaced with new instances when message 1 is handled, not cleared.
     */
    private void setFileListData(final String path)
    {
        recvActivity.showLoading();
        // The sequence number is captured so the result can be matched against loadSeq. For
        // example, if loads 3 and 4 both start before load 3 finishes, loadSeq is 4 and load 3's
        // message is ignored.
        final int seq = ++loadSeq;
        new Thread()
        {
            @Override
            public void run()
            {
                File file = new File(path);
                File[] files = file.listFiles();
                List<ShareOption> dirs = new ArrayList<ShareOption>();
                List<ShareOption> plainFiles = new ArrayList<ShareOption>();
                // listFiles returns null for a path that is not a readable directory; in that case
                // two empty lists are sent.
                if (files != null && files.length > 0)
                {
                    for (File f : files)
                    {
                        ShareOption cf = new ShareOption();
                        cf.name = f.getName();
                        cf.path = f.getPath();
                        cf.expiry = f.lastModified();
                        if (f.isDirectory())
                        {
                            cf.level = 1;
                            cf.active = true;
                            dirs.add(cf);
                        }
                        else
                        {
                            Logger.logDebug("ViewFileDelete", "name:" + cf.name + ": " + cf.expiry);
                            cf.level = FileCategory.getCategory(cf.name);
                            cf.active = false;
                            cf.size = ShareUtil.getFileSize(f);
                            plainFiles.add(cf);
                        }
                    }
                }
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = seq;
                msg.obj = new Object[] { dirs, plainFiles };
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 全选
     */
    public int selectAll()
    {
        // Counts every entry, directories included, and returns that count.
        int size = 0;
        for (ShareOption cf : fileList)
        {
            cf.enabled = true;
            size++;
        }
        // The rows show the new check state only after this refresh.
        adapter.notifyDataSetChanged();
        return size;
    }

    /**
     * 设置activity
     */
    public void setActivity(RecvFileActivity acitivity)
    {
        // Must run before any load, because setFileListData and the adapter calls depend on these
        // fields.
        recvActivity = acitivity;
        adapter = new FileDeleteAdapter(acitivity, this);
        listView.setAdapter(adapter);
    }

    public void enterDirectory(ShareOption op)
    {
        // The breadcrumb is pushed first, so the title already shows the new directory while it
        // loads.
        title.addTitleItem(op.path, op.name);
        // Empties the shared list at once, so getFileNumber returns 0 and the selection calls
        // affect nothing until the new list arrives.
        adapter.clear();
        setFileListData(op.path);
    }

    public void loadDirectory(String path, int preIndex)
    {
        adapter.clear();
        setFileListData(path);
    }

    /**
     * 取消选择
     */
    public void deselectAll()
    {
        for (ShareOption cf : fileList)
            cf.enabled = false;

        adapter.notifyDataSetChanged();
    }

    /**
     * 删除选中项
     */
    public void deleteSelected()
    {
        // 从最底部开始删除
        for (int i = (fileList.size() - 1); i > -1; i--)
        {
            // Walking from the end keeps remove(i) from shifting entries not yet visited. For
            // example, with entries 0 and 2 of three selected, 2 is removed first and then 0, and
            // entry 1 is never skipped.
            ShareOption cf = fileList.get(i);
            if (cf.enabled)
            {
                recvActivity.deleteRecursively(new File(cf.path));
                fileList.remove(i);
            }
        }
        // Tells the activity whether any entries remain after the deletion.
        recvActivity.exitEditMode(fileList.size() > 0 ? true : false);
    }

    /**
     * 清除选择
     */
    public void clearSelection()
    {
        if (fileList.size() > 0)
        {
            for (ShareOption cf : fileList)
            {
                cf.enabled = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void goBack()
    {
        // Back navigation goes through the breadcrumb, which calls resetActivityState when no
        // subdirectory item is left.
        title.goBack();
    }

    public void resetActivityState()
    {
        recvActivity.hideFolderView();
    }

    public int getFileNumber()
    {
        return fileList.size();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // A stale result returns before hideLoading, so the loading indicator stays up for the
        // newer load that is still running.
        if (msg.what == 1 && msg.arg1 != loadSeq)
        {
            return false;
        }
        recvActivity.hideLoading();
        switch (msg.what)
        {
            case 1:
                Object[] lists = (Object[]) msg.obj;
                // The lists are replaced with the worker's lists rather than filled, so the
                // adapter keeps the old list until setItems below.
                fileList = (List<ShareOption>) lists[0];
                pendingFiles = (List<ShareOption>) lists[1];
                // 目录排在前面，文件排在后面
                if (fileList.size() > 0)
                {
                    // Directories and files are sorted separately, so directories stay ahead of
                    // files whatever order sortFiles produces.
                    ShareUtil.sortFiles(fileList);
                }
                if (pendingFiles.size() > 0)
                {
                    ShareUtil.sortFiles(pendingFiles);
                    fileList.addAll(pendingFiles);
                    // Clearing pendingFiles does not affect fileList, which received its own
                    // references through addAll.
                    pendingFiles.clear();
                }
                if (fileList.size() == 0)
                {
                    // An empty directory disables managing in the activity.
                    recvActivity.setManageEnabled(false);
                }
                adapter.setItems(fileList);
                break;
        }
        return false;
    }

    public void setData(String path)
    {
        // The last name in the path becomes the label of the breadcrumb root.
        String firstName = ShareUtil.getFileName(path);
        title.setup(this, path, firstName);
        adapter.clear();
        setFileListData(path);
    }
}
