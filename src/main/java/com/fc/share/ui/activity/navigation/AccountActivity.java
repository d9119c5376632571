/*
 * Edits the user's nickname and head picture and saves both to SettingsStore and
 * AppState.clientInfo. loadUserInfo fills the nick field and preview from stored values and
 * installs a watcher that caps the nick at 18 bytes and enables save only for a non-empty nick.
 * The head comes from one of four preset icons or from a camera or album image cropped by
 * ImagePicker, whose callback keeps the result in cropResult and sets headChanged. The save click
 * writes what changed, posts event 100 and sets RESULT_OK when anything did, then finishes through
 * onConfirm.
 */
package com.fc.share.ui.activity.navigation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.common.event.EventBus;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.ProtocolConfig;
import com.fc.share.ui.crop.CropRequest;
import com.fc.share.ui.crop.ImageCallback;
import com.fc.share.ui.crop.ImagePicker;
import com.fc.share.ui.crop.ImageResult;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;

/**
 * 个人信息
 *
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener, OnConfirmListener {
  private ViewTitle titleView;

  private CircularImageView headImage;
  private CircularImageView head1Image, head2Image, head3Image, head4Image, cameraImage, photoAlbumImage;
  private EditText nickInput;
  private Button saveButton;

  /**
   * originalNick is the stored nick at load time and is what save compares against; currentNick
   * follows the field as trimmed by the watcher.
   */
  public String originalNick;
  public String currentNick;

  /**
   * True only while the latest head choice is a cropped image; picking a preset clears it, so
   * whichever kind of head was chosen last is the one saved.
   */
  private boolean headChanged;
  public ImagePicker cropHelper;
  private ImageResult cropResult;

  /**
   * savedHeadIndex is the preset index of the stored head, -1 when the stored head is custom;
   * selectedHeadIndex is the preset tapped here, -1 until one is tapped.
   */
  private int savedHeadIndex = -1;
  private int selectedHeadIndex = -1;
  private static final int REQUEST_CAMERA_PERMISSION = 110;

  @Override
  protected void initViews() {
    setContentView(R.layout.aty_account);
    bindViews();
    loadUserInfo();
  }


  private void bindViews() {
    titleView = findViewById(R.id.viewTitle);
    titleView.setTitleRes(this, R.string.main_navigation_account);

    headImage = findViewById(R.id.head);
    nickInput = findViewById(R.id.nick);
    saveButton = findViewById(R.id.save);

    head1Image = findViewById(R.id.head1);
    head2Image = findViewById(R.id.head2);
    head3Image = findViewById(R.id.head3);
    head4Image = findViewById(R.id.head4);
    cameraImage = findViewById(R.id.camera);
    photoAlbumImage = findViewById(R.id.photoAlbum);

    head1Image.setOnClickListener(this);
    head2Image.setOnClickListener(this);
    head3Image.setOnClickListener(this);
    head4Image.setOnClickListener(this);
    cameraImage.setOnClickListener(this);
    photoAlbumImage.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  private void loadUserInfo() {
    originalNick = SettingsStore.getInstance().getString("nick", "");
    currentNick = originalNick;

    nickInput.setText(currentNick);
    nickInput.setSelection(currentNick.length());
    Logger.logError("tag", "head name==" + AppState.clientInfo.headName);
    // 头像
    ShareUtil.loadHead(AppState.clientInfo.headName, headImage);
    // 头像id
    if (!ShareUtil.isCustomHead(AppState.clientInfo.headName)) {
      // A custom head has no preset index, so savedHeadIndex stays -1 and any later preset tap
      // counts as a change.
      savedHeadIndex = ShareUtil.getHeadIndex(AppState.clientInfo.headName);
    }

    nickInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String inputNick = nickInput.getText().toString();
        inputNick.length();
        // The limit is in bytes of the platform default charset, UTF-8 on Android, so it allows 18
        // ASCII letters but only six three-byte Chinese characters.
        if (inputNick.getBytes().length > 18) {
          currentNick = truncateNick(inputNick);
          // setText fires this watcher again; the text is then at most 18 bytes, so the second
          // pass takes the else branch and does not loop.
          nickInput.setText(currentNick);
          nickInput.setSelection(currentNick.length());
        } else {
          currentNick = nickInput.getText().toString();
        }

        // Button state follows the nick on every edit; an empty field leaves save dimmed and
        // unclickable until a character is typed.
        if (TextUtils.isEmpty(currentNick)) {
          saveButton.setClickable(false);
          saveButton.setAlpha(0.5f);
        } else {
          saveButton.setClickable(true);
          saveButton.setAlpha(1f);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Builds the longest prefix whose bytes stay within 18, one char at a time; 19 ASCII letters
   * give the first 18, and seven three-byte characters give six, since the seventh would make 21.
   */
  private String truncateNick(String nick) {
    String truncated = "";
    int i = 0;
    while (i < nick.length() && ((truncated + nick.charAt(i)).getBytes()).length <= 18) {
      truncated += nick.charAt(i);
      i++;
    }
    return truncated;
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
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logError("tag", "requestCode==" + requestCode + ",resultCode==" + resultCode);
    // Only successful results whose requestCode has every bit of 0xf0000 set reach the picker;
    // 0xf0001 passes because 0xf0001 & 0xf0000 equals 0xf0000, while 0x10001 does not.
    if (resultCode == RESULT_OK && (requestCode & 0xf0000) == 0xf0000) {
      cropHelper.onActivityResult(requestCode, data);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.head1) {
      headImage.setImageResource(ProtocolConfig.headIconIds[0]);
      selectedHeadIndex = 0;
      // Choosing a preset drops any pending cropped image, so save uses selectedHeadIndex instead.
      headChanged = false;
    } else if (v.getId() == R.id.head2) {
      headImage.setImageResource(ProtocolConfig.headIconIds[1]);
      selectedHeadIndex = 1;
      headChanged = false;
    } else if (v.getId() == R.id.head3) {
      headImage.setImageResource(ProtocolConfig.headIconIds[2]);
      selectedHeadIndex = 2;
      headChanged = false;
    } else if (v.getId() == R.id.head4) {
      headImage.setImageResource(ProtocolConfig.headIconIds[3]);
      selectedHeadIndex = 3;
      headChanged = false;
    } else if (v.getId() == R.id.camera) {
      openCamera();
    } else if (v.getId() == R.id.photoAlbum) {
      pickHead(0, 1);
    } else if (v.getId() == R.id.save) {
      String inputNick = nickInput.getText().toString();
      boolean nickChanged = false;

      // A non-empty nick is written only when it differs from originalNick, and the nickChange
      // flag is stored with it.
      if (!TextUtils.isEmpty(inputNick)) {
        if (!inputNick.equals(originalNick)) {
          nickChanged = true;
          SettingsStore.getInstance().putString("nick", inputNick);
          AppState.clientInfo.nick = inputNick;
          SettingsStore.getInstance().putBoolean("nickChange", true);
        }
      } else {
        // An empty nick saves nothing, not even a chosen head, and closes with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        onConfirm();
        return;
      }

      // This local flag shadows the field and records whether a head was actually stored, which
      // together with nickChanged decides the result below.
      boolean headChanged = false;
      if (this.headChanged) {
        headChanged = true;
        String newHeadName = ShareUtil.createHeadName();
        Logger.logError("tag", "headname==" + AppState.clientInfo.headName + ",newHeadName=" + newHeadName);
        String headPath = ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(newHeadName);
        File headFile = new File(headPath);
        File tmpFile = new File(cropResult.filePath);
        // The cropped temp file is moved to the head path for a freshly created name; if the
        // rename fails nothing is stored and the head does not count as changed.
        if (tmpFile.renameTo(headFile)) {
          AppState.clientInfo.headName= newHeadName;
          SettingsStore.getInstance().putString("head", newHeadName);
          SettingsStore.getInstance().putBoolean("headChange", true);
        } else {
          headChanged = false;
        }
      } else if (selectedHeadIndex != -1 && selectedHeadIndex != savedHeadIndex) {
        headChanged = true;
        String newHeadName = ShareUtil.getHeadName(selectedHeadIndex);
        Logger.logError("tag", "headname==" + AppState.clientInfo.headName + ",newHeadName=" + newHeadName);
        AppState.clientInfo.headName= newHeadName;
        SettingsStore.getInstance().putString("head", newHeadName);
        SettingsStore.getInstance().putBoolean("headChange", true);
      }

      // Event 100 and RESULT_OK follow only when the nick or the head was stored; otherwise the
      // screen closes without setting a result here.
      if (headChanged || nickChanged) {
        EventBus.getInstance().post(100, 0, 0, null);
        setResult(RESULT_OK);
      }

      onConfirm();
    }
  }

  private void openCamera() {
    boolean hasCameraPermission = PermissionHelper.hasPermission(this, 3);
    if (hasCameraPermission) {
      pickHead(0, 0);
    } else {
      PermissionHelper.requestPermission(this, 3);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CAMERA_PERMISSION) {
      // A grant starts the camera capture directly; a refusal or an empty result array goes to the
      // rationale request instead.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        pickHead(0, 0);
      } else {
        PermissionHelper.requestPermissionWithRationale(
            this,
            Manifest.permission.CAMERA,
            3,
            false,
            null);
      }
    }
  }

  @Override
  public void onConfirm() {
    ActivityUtil.finishActivity(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The ImagePicker is created on first use and reused; each call gives it a new request of size
   * 200 writing to a fresh temp file name, and actionType picks the source: 0 takes a photo, 1
   * picks from the album, any other value only prepares the request.
   */
  private void pickHead(int requestCode, int actionType) {
    if (cropHelper == null) {
      cropHelper = new ImagePicker(this);
    }

    CropRequest request = new CropRequest();
    request.requestCode = requestCode;
    request.size = 200;
    request.path = ImagePicker.createTempFileName();
    request.useTempFile = true;

    cropHelper.setRequest(request, new ImageCallback() {
      @Override
      public void onImageReady(ImageResult imageResult) {
        // Only status 1 is kept in cropResult, updates the preview and marks the head as changed;
        // other results are ignored.
        if (imageResult != null && imageResult.status == 1) {
          cropResult = imageResult;
          headImage.setImageBitmap(cropResult.bitmap);
          headChanged = true;
        }
      }
    });

    if (actionType == 0) {
      cropHelper.takePhoto();
    } else if (actionType == 1) {
      cropHelper.pickPhoto();
    }
  }
}
