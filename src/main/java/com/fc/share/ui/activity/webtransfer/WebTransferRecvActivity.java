/*
 * Lists the files received through web transfer, backed by WebTransferManager's task list.
 * initViews registers for EventBus events and gives the manager this activity's Handler. That
 * Handler then gets message 1 to append a task, 2 to remove one, and 3 with a path to redraw that
 * task's row. When a task reaches status 2, its row button is bound by file category to install,
 * run, play, view or open the saved file. Event 116 and the back key both go through onConfirm,
 * which unregisters, releases the manager and finishes.
 */
package com.fc.share.ui.activity.webtransfer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;

public class WebTransferRecvActivity extends BaseActivity implements Handler.Callback, EventListener, OnConfirmListener {
  /** 自定义标头 */
  private ViewTitle titleView;
  /** 存放下载任务的列表 */
  private ListView listView;
  private WebTransferRecvAdapter adapter;
  private Handler handler;
  /**
   * The action codes are: 1 install the APK, 2 launch by package name, 3 play music, 4 play video,
   * 5 open generically, and 6 show the single image at index 0 in the gallery. The file's
   * existence is checked at click time, so a file deleted after the row was bound gives a toast
   * instead.
   */
  private void bindOpenAction(Button btn, final int type, final String path, final String packageName) {
    btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        File file = new File(path);
        if (file.exists()) {
          switch (type) {
            case 1:
              ShareUtil.installApk(WebTransferRecvActivity.this, path);
              break;
            case 2:
              ShareUtil.launchApp(WebTransferRecvActivity.this, packageName);
              break;
            case 3:
              ShareUtil.playMusic(WebTransferRecvActivity.this, path);
              break;
            case 4:
              ShareUtil.playVideo(WebTransferRecvActivity.this, path);
              break;
            case 5:
              ShareUtil.openFile(WebTransferRecvActivity.this, path, path);
              break;
            case 6:
              ArrayList<String> list = new ArrayList<String>();
              list.add(path);
              Bundle bundle = new Bundle();
              bundle.putInt("image_index", 0);
              bundle.putStringArrayList("image_urls", list);
              ActivityUtil.startActivity(WebTransferRecvActivity.this, GalleryActivity.class, bundle);
              break;

            default:
              break;
          }
        } else {
          ToastUtil.getInstance().show("文件已删除", 0);
        }
      }
    });
  }
  /** 缩略图读取 */
  private void loadThumbnail(final ImageView imageView, int thumbType, String path, int size) {
    // The path is used both as path and as url. Width and height are both set to size, which
    // bindFileActions passes as 0 for APK, audio and video files and as 100 for images.
    ImageRequest request = new ImageRequest();
    request.sourceType = 1;
    request.type = thumbType;
    request.path = path;
    request.url = path;
    request.width = size;
    request.height = size;
    ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

      @Override
      public void onLoadStart(ImageRequest request, View view) {
      }

      @Override
      public void onLoadComplete(ImageRequest request, View view, Bitmap loadedBitmap) {
        // Only a successful load replaces the placeholder and clears its background. A failed or
        // cancelled load leaves the row's default icon.
        if (loadedBitmap != null) {
          imageView.setScaleType(ImageView.ScaleType.FIT_XY);
          imageView.setImageBitmap(loadedBitmap);
          imageView.setBackgroundResource(0);
        }
      }

      @Override
      public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
      }

      @Override
      public void onLoadCancelled(ImageRequest request, View view) {
      }
    });
  }
  /**
   * Only rows on screen are touched. ListView children cover just the visible range, so the child
   * index is pos - first; for example, first 5 and pos 7 give child 2. Rows off screen are redrawn
   * later by the adapter.
   */
  private void refreshItem(String path) {
    int pos = adapter.indexOfPath(path);
    int first = listView.getFirstVisiblePosition();
    int last = listView.getLastVisiblePosition();
    if (pos >= first && pos <= last) {
      View view = listView.getChildAt(pos - first);
      final WebTransferTask task = WebTransferManager.getInstance().findTask(path);
      if (task != null) {
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        Button openButton = (Button) view.findViewById(R.id.operate);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (task.status == 2) {
          // 完成，更新界面为“打开”
          progressBar.setVisibility(View.INVISIBLE);
          cancelButton.setVisibility(View.INVISIBLE);
          openButton.setVisibility(View.VISIBLE);
          openButton.setText(task.savePath);
          bindFileActions(icon, openButton, task.savePath);
        } else {
          progressBar.setVisibility(View.VISIBLE);
          // Progress is in thousandths. Multiplying as long avoids int overflow, and the result is
          // capped at 1000. For example, 512 of 2048 bytes gives 250, and a fileSize of 0 gives 0.
          int progress = task.fileSize > 0 ? (int) (task.received * 1000L / task.fileSize) : 0;
          progressBar.setProgress(progress > 1000 ? 1000 : progress);
          openButton.setVisibility(View.INVISIBLE);
          cancelButton.setVisibility(View.VISIBLE);
          cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // 标记任务为已取消
              task.status = 3;
            }
          });
        }
      }
    }
  }
  private void setupViews() {
    EventBus.getInstance().register(this);
    titleView = (ViewTitle) findViewById(R.id.viewTitle);
    titleView.setTitleText(this, "收到文件");
    listView = (ListView) findViewById(R.id.list);
    adapter = new WebTransferRecvAdapter(this, WebTransferManager.getInstance().getTasks());
    listView.setAdapter(adapter);
    // Scrolls to the last row so the newest task is visible.
    listView.setSelection(adapter.getCount() - 1);
  }
  /**
   * initViews calls this after setupViews, so the adapter already exists when the manager starts
   * delivering messages.
   */
  private void initHandler() {
    handler = new Handler(this);
    WebTransferManager.getInstance().setHandler(handler);
  }
  /**
   * Nulling handler drops this activity's reference after the manager has been released.
   */
  @Override
  public void onConfirm() {
    EventBus.getInstance().unregister(this);
    WebTransferManager.getInstance().release();
    handler = null;
    ActivityUtil.finishActivity(this);
  }

  @Override
  public void onEvent(int eventType, int arg1, int arg2, Object obj) {
    if (eventType == 116) {
      onConfirm();
    }
  }
  /**
   * Category 3 is an APK. An empty package name leads to install. Otherwise the versions decide:
   * installed 5 with APK 5 gives run, while APK 6 gives update. Categories 4, 6 and 5 play audio,
   * play video or view the image, with thumbnail types 4, 5 and 3; APKs use thumbnail type 2. Any
   * other category opens generically, with category 10 labelled as view.
   */
  public void bindFileActions(ImageView icon, Button openButton, String path) {
    int category = FileCategory.getCategory(path);
    switch (category) {
      case 3: // 安装包
        String packageName = ShareUtil.getApkPackageName(getApplicationContext(), path);
        if (TextUtils.isEmpty(packageName)) {
          openButton.setText(R.string.operate_install);
          bindOpenAction(openButton, 1, path, packageName);
        } else {
          int installedVersion = ShareUtil.getInstalledVersionCode(getApplicationContext(), packageName);
          int apkVersion = ShareUtil.getApkVersionCode(getApplicationContext(), path);
          if (apkVersion <= installedVersion) {
            openButton.setText(R.string.operate_run);
            bindOpenAction(openButton, 2, path, packageName);
          } else {
            openButton.setText(R.string.operate_update);
            bindOpenAction(openButton, 1, path, packageName);
          }
        }
        loadThumbnail(icon, 2, path, 0);
        break;
      case 4: // 音频
        openButton.setText(R.string.operate_play);
        bindOpenAction(openButton, 3, path, "");
        loadThumbnail(icon, 4, path, 0);
        break;
      case 6: // 视频
        openButton.setText(R.string.operate_play);
        bindOpenAction(openButton, 4, path, "");
        loadThumbnail(icon, 5, path, 0);
        break;
      case 5: // 图片
        openButton.setText(R.string.operate_look);
        bindOpenAction(openButton, 6, path, "");
        loadThumbnail(icon, 3, path, 100);
        break;

      default:
        // 其它类型统一按照普通文件处理
        if (category == 10) {
          openButton.setText(R.string.operate_look);
        } else {
          openButton.setText(R.string.operate_open);
        }
        bindOpenAction(openButton, 5, path, "");
        break;
    }
  }
  @Override
  protected void initViews() {
    setContentView(R.layout.aty_webtransfer_recv);
    setupViews();
    initHandler();
  }
  /**
   * msg.obj is a WebTransferTask for messages 1 and 2, and a path string for message 3. Returning
   * false lets the Handler's own handleMessage run as well.
   */
  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what == 1) {
      if (adapter != null) {
        final WebTransferTask task = (WebTransferTask) msg.obj;
        adapter.addItem(task);
        listView.setSelection(adapter.getCount() - 1);
      }
    } else if (msg.what == 2) {
      if (adapter != null) {
        final WebTransferTask task = (WebTransferTask) msg.obj;
        adapter.removeItem(task);
      }
    } else if (msg.what == 3) {
      if (adapter != null) {
        refreshItem(msg.obj.toString());
      }
    }

    return false;
  }
  @Override
  public void onBackPressed() {
    onConfirm();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
