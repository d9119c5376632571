/*
 * Lists the contact files held in one of two shared AppState lists and imports them. The "from"
 * extra picks the list, and every accessor branches on it. With more than one entry,
 * ExportContactsTask joins all files into one cached vcf on a worker thread, then posts message 1
 * with its path so handleMessage can open it. The importing flag is shared by the worker, the
 * dialog's cancel and onConfirm. onConfirm clears the flag and the list under the activity lock
 * that the worker uses for each file.
 */
package com.fc.share.ui.activity.transfermoment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ContactsImportActivity extends BaseActivity implements Handler.Callback, OnConfirmListener{
  private Button importAllButton;
  private ViewTitle title;
  private ListView contactList;
  /**
   * 0 selects AppState.categoryItems; any other value selects AppState.transferItems.
   */
  private int sourceType;
  
  private ContactsAdapter adapter;
  private Handler handler;
  private DialogController progressDialog3;
  /**
   * Volatile because the UI thread writes it on cancel or confirm, and the worker writes it on I/O
   * failure and reads it per file and at the end.
   */
  private volatile boolean importing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override  
  public void onBackPressed() {
    // Back acts as confirm: it stops the merge, clears the shared list and finishes.
    onConfirm();
  }

  
  @Override
  protected void initViews() {
    setContentView(R.layout.aty_import_contacts);
    
    findViews();
    initList();
  }
  
  private void findViews() {
    Intent intent = getIntent();
    // Without the extra this defaults to 0, the category list.
    sourceType = intent.getIntExtra("from", 0);
    
    title = (ViewTitle) findViewById(R.id.viewTitle);
    title.setTitleText(this, getCount() + "个联系人");
    
    contactList = (ListView) findViewById(R.id.list);
    
    importAllButton = (Button) findViewById(R.id.importAll);
    importAllButton.setOnClickListener(new View.OnClickListener() {
       @Override
      public void onClick(View v) {
        // More than one entry is merged off the UI thread; otherwise the first entry's saved file
        // is opened as it is.
        if (getCount() > 1) {
          showProgressDialog();
          // Set before the thread starts so the task's first check sees true.
          importing = true;
          
          Thread t = new Thread(new ExportContactsTask());
          t.start();
        }
        else{
          String srcPath = getSavePath(0);
          ShareUtil.openFile(ContactsImportActivity.this,srcPath,srcPath);
        }
      }
    });
  }
  
  private void initList() {
    handler = new Handler(this);
    adapter = new ContactsAdapter(this);
    contactList.setAdapter(adapter);
  }
  
  private void showProgressDialog() {
    progressDialog3 = new DialogController(this);
    // Cancelling clears importing, so the worker skips the remaining files, deletes the temp file
    // and posts message 2.
    progressDialog3.show(14, new DialogCallback() {
      @Override
      public void onCancel() {
        progressDialog3.stopAnimation();
        progressDialog3.cancelDialog();
        
        importing = false;
      }
    });
    progressDialog3.startAnimation();
    progressDialog3.setContent("正在将联系人合并缓存到临时文件，实际导入操作即将开始");
    progressDialog3.setCancelable(true);
    progressDialog3.setCanceledOnTouchOutside(false);
    progressDialog3.showDialog();
  }
  
  public String getFileName(int index) {
    if (sourceType == 0) {
      return AppState.categoryItems.get(index).fileList.get(0).name;
    }
    else {
      return AppState.transferItems.get(index).name;
    }
  }
  
  public long getTotalSize(int index) {
    if (sourceType == 0) {
      return AppState.categoryItems.get(index).getTotalSize();
    }
    else {
      return AppState.transferItems.get(index).size;
    }
  }
  
  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
    case 1:
      progressDialog3.stopAnimation();
      progressDialog3.cancelDialog();
      
      // obj carries the temp vcf path the task set.
      String dstPath = msg.obj.toString();
      ShareUtil.openFile(ContactsImportActivity.this,dstPath,dstPath);
      break;
    // Message 2: the merge failed or was cancelled, so only the progress closes.
    case 2:
      progressDialog3.stopAnimation();
      progressDialog3.cancelDialog();
      break;
    }
    
    return false;
  }
  
  /** 将所有联系人文件合并写入一个临时 vcf 文件 */
  class ExportContactsTask implements Runnable{

    @Override
    public void run() {
      // Fixed name in the cache dir; an earlier copy is removed before writing.
      String path = ShareUtil.getCacheDir() + "/" + "tmpContacts.vcf";
      File tmpFile = new File(path);
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
      
      InputStream in = null;
      FileOutputStream out = null;
      
      try {
        out = new FileOutputStream(tmpFile);
        
        int count = getCount();
        for (int i = 0; i < count; i++) {
          // Shares onConfirm's lock, so checking importing and reading path i cannot interleave
          // with clearData; once the list is cleared, importing is already false here.
          synchronized (ContactsImportActivity.this) {
            if (!importing) {
              // continue rather than break: later iterations only pass through this check and open
              // nothing.
              continue;
            }
            
            in = new FileInputStream(getSavePath(i));
          }
          // Separates files with a newline, so three files get two separators.
          if (i > 0) {
            out.write("\n".getBytes("utf-8"));
          }
          byte[] data = new byte[1024 * 4];
          while (true) {
            int len = in.read(data);
            if (len == -1) {
              break;
            }
            
            out.write(data, 0, len);
          }
          in.close();
          in = null;
        }
        out.flush();
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      catch (FileNotFoundException e) {
        // A missing source file or an unopenable temp file cancels the import, ending in message
        // 2.
        e.printStackTrace();
        importing = false;
      }
      catch (IOException e) {
        e.printStackTrace();
        importing = false;
      }
      finally {
        // Still non-null only when an exception interrupted a copy.
        if (in != null) {
          try {
            in.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (out != null) {
          try {
            out.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      
      // True means every file was copied; cancel, back or an I/O error lands in the else branch.
      if (importing) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = path;
        handler.sendMessage(msg);
      }
      else {
        if (tmpFile.exists()) {
          tmpFile.delete();
        }
        handler.sendEmptyMessage(2);
      }
    }
  }
  
  public int getCount() {
    if (sourceType == 0) {
      return AppState.categoryItems.size();
    }
    else {
      return AppState.transferItems.size();
    }
  }
  
  public void clearData() {
    if (sourceType == 0) {
      AppState.categoryItems.clear();
    }
    else {
      AppState.transferItems.clear();
    }
  }

  @Override
  public void onConfirm() {
    // Same lock as the worker's per-file check.
    synchronized (this) {
      importing = false;
      
      clearData();
    }
  
    ActivityUtil.finishActivity(this);
  }

  /**
   * The parameter is an index into the selected list.
   */
  public String getSavePath(int type) {
    if (sourceType == 0) {
      return AppState.categoryItems.get(type).fileList.get(0).getSavePath();
    }
    else {
      return AppState.transferItems.get(type).localPath;
    }
  }

}
