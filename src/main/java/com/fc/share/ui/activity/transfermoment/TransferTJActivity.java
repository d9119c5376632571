/*
 * Shows the end-of-session summary: success or disconnect state, total bytes moved, and send and
 * receive speeds computed from AppState counters. It then zeroes those counters. Both buttons
 * start another screen and then finish this one. Reconnect opens the hotspot-creating or scanning
 * screen depending on the isServer extra.
 */
package com.fc.share.ui.activity.transfermoment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.connect.CreateApActivity;
import com.fc.share.ui.activity.connect.ScanApActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class TransferTJActivity extends BaseActivity implements OnConfirmListener {
  /**
   * From the "allFinish" extra; true picks the completed title and success image and hides
   * reconnect.
   */
  private boolean allFinish;
  private ViewTitle title;
  /**结果图片*/
  private ImageView picView;
  /**传输总量*/
  private TextView amountView;
  /**传送速度*/
  private TextView sendSpeedView;
  private TextView recvSpeedView;
  /**查看传送记录*/
  private Button recordButton;
  /**重新连接*/
  private Button reconnectButton;
  
  private String amountText;
  private String sendSpeedText;
  private String recvSpeedText;
  /**
   * Chooses which screen reconnect opens: CreateApActivity when true, ScanApActivity otherwise.
   */
  private boolean isServer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override  
  public void onBackPressed() {
      onConfirm();
  }

  
  @Override
  protected void initViews() {
    setContentView(R.layout.aty_transfer_tj);
    findViews();
    updateViews();
  }
  
  private void findViews() {
    Intent intent = getIntent();
    allFinish = intent.getBooleanExtra("allFinish", false);
    isServer = intent.getBooleanExtra("isServer", false);
    
    title = (ViewTitle) findViewById(R.id.viewTitle);
    title.setTitleText(this, allFinish ? "传输已完成" : "连接已断开");
    
    picView = (ImageView) findViewById(R.id.pic);
    amountView = (TextView) findViewById(R.id.amount);
    
    sendSpeedView = (TextView) findViewById(R.id.sendSpeed);
    recvSpeedView = (TextView) findViewById(R.id.recvSpeed);
    
    recordButton = (Button) findViewById(R.id.recordBtn);
    reconnectButton = (Button) findViewById(R.id.reconnect);
    
    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The record screen starts first, then this one finishes.
        ActivityUtil.startActivity(TransferTJActivity.this, TransferRecordActivity.class, null);
        onConfirm();
      }
    });
    reconnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isServer) {
          openCreateAp();
        }else{
          openScanAp();
        }
      }
    });
  }
  
  private void openCreateAp() {
    ActivityUtil.startActivity(this, CreateApActivity.class, null);
    onConfirm();
  }
  
  private void openScanAp() {
    ActivityUtil.startActivity(this, ScanApActivity.class, null);
    onConfirm();
  }
  
  @SuppressWarnings("deprecation")
  private void updateViews() {
    if (allFinish) {
      picView.setBackgroundResource(R.drawable.transfer_pic_ok);
      reconnectButton.setVisibility(View.GONE);
    } else {
      picView.setBackgroundResource(R.drawable.transfer_pic_fail);
      reconnectButton.setVisibility(View.VISIBLE);
    }
    
    // The amount shown is recvSize plus sendSize, read before the counters are reset below.
    long totalSize = AppState.recvSize + AppState.sendSize;
    
    // Both must be positive to avoid dividing by zero; e.g. sendSize 2000000 and sendTimes 4000
    // give 2000000*1000/4000 = 500000, passed to formatSize.
    if (AppState.sendSize > 0 && AppState.sendTimes > 0) {
      sendSpeedText = ShareUtil.formatSize((long)(AppState.sendSize*1000/(AppState.sendTimes*1F)));
    }
    
    Logger.logError("tag", "CacheData.recvSize=="+AppState.recvSize+",CacheData.recvTimes=="+AppState.recvTimes);
    
    // Same formula as the send speed, on the receive counters.
    if (AppState.recvSize > 0 && AppState.recvTimes > 0) {
      recvSpeedText = ShareUtil.formatSize((long)(AppState.recvSize*1000/(AppState.recvTimes*1F)));
    }
    
    // Zeroed so the next session starts fresh; any later read of AppState gets 0, so totals and
    // speeds must be computed above.
    AppState.sendSize = 0;
    AppState.sendTimes = 0;
    AppState.recvSize = 0;
    AppState.recvTimes = 0;
    
    amountText = ShareUtil.formatSize(totalSize);
    
    // The string resource is formatted with the amount, then parsed as HTML for styling.
    amountView.setText(Html.fromHtml(String.format(getResources().getString(R.string.transfer_tj), amountText)));
    
    // The speed texts stay null when no speed was computed, so the matching line is hidden.
    if (!TextUtils.isEmpty(sendSpeedText)) {
      sendSpeedView.setVisibility(View.VISIBLE);
      sendSpeedView.setText(Html.fromHtml(String.format(getResources().getString(R.string.transfer_send_speed),sendSpeedText)));
    } else {
      sendSpeedView.setVisibility(View.GONE);
    }
    
    if (!TextUtils.isEmpty(recvSpeedText)) {
      recvSpeedView.setVisibility(View.VISIBLE);
      recvSpeedView.setText(Html.fromHtml(String.format(getResources().getString(R.string.transfer_recv_speed), recvSpeedText)));
    } else {
      recvSpeedView.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void onConfirm() {
    ActivityUtil.finishActivity(this);
  }
}
