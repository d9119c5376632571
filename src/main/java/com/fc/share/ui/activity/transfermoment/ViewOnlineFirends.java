/*
 * Overlay panel showing the local user's nick, head and host icon, and a grid of the connected
 * clients in AppState.clientInfoList, four per row. show() rebuilds the grid from the list on each
 * call. Tapping a client calls activity.shakeClient; long-press calls confirmKickClient only when
 * the local user is host. setData supplies that activity, the network text and the password.
 * Touching the blank area hides the panel.
 */
package com.fc.share.ui.activity.transfermoment;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.data.ProtocolConfig;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class ViewOnlineFirends extends RelativeLayout {

  private RelativeLayout rootView;
  private RelativeLayout topView;
  private CircularImageView headView;
  private ImageView typeIcon;
  private ImageView blankView;
  private TextView nickView;
  private TextView netView;
  private TextView tipsView;
  private LinearLayout listView;
  
  private String netInfo;
  private String password;
  
  private TextView pwdView;
  private LinearLayout pwdLayout;
  
  /**
   * Set only by setData; grid click handlers use it, so setData must run before items are tapped.
   */
  private TransferDoorActivity activity;
  
  private RelativeLayout clickTipsView;
  /**
   * Tracks only show() and hide() calls, for isShowing.
   */
  private boolean shown;
  
  public ViewOnlineFirends(Context context) {
    super(context);
    
    initViews(context);
  }
  
  public ViewOnlineFirends(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    initViews(context);
  }
  
  public ViewOnlineFirends(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    initViews(context);
  }
  
  private void initViews(Context context) {
    inflate(context, R.layout.view_online_friendsgroup, this);
    
    rootView = (RelativeLayout) findViewById(R.id.root);
    topView = (RelativeLayout) findViewById(R.id.top);
    
    headView = (CircularImageView) findViewById(R.id.head);
    typeIcon = (ImageView) findViewById(R.id.type);
    
    nickView = (TextView) findViewById(R.id.nick);
    netView = (TextView) findViewById(R.id.net);
    tipsView = (TextView) findViewById(R.id.tips);
    listView = (LinearLayout) findViewById(R.id.list);
    clickTipsView = (RelativeLayout) findViewById(R.id.clickTips);
    
    blankView = (ImageView) findViewById(R.id.blank);
    
    // Read once at construction from AppState.clientInfo.
    nickView.setText("我的昵称："+AppState.clientInfo.nick);
    netView.setText("");
    
    pwdLayout=(LinearLayout) findViewById(R.id.pwdLL);
    pwdView=(TextView) findViewById(R.id.pwdTv);
    
    ShareUtil.loadHead(AppState.clientInfo.headName, headView);
    
    // isHost == 1 shows the type icon and the host tip.
    if (AppState.clientInfo.isHost == 1) {
      tipsView.setText(R.string.transferdoor_clickhead_tip_host);

      typeIcon.setVisibility(View.VISIBLE);
    } else {
      tipsView.setText(R.string.transferdoor_clickhead_tip_client);

      typeIcon.setVisibility(View.INVISIBLE);
    }
    
    blankView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        // Touching outside the panel hides it and consumes the event.
        hide();
        return true;
      }
    });
    
    topView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch so it does not reach the views beneath.
        return true;
      }
    });
    
    // hideShakeTips persists this flag, so the tip stays hidden in later instances.
    if (SettingsStore.getInstance().getBoolean("has_show_shake_tips", false)) {
      clickTipsView.setVisibility(View.GONE);
    }
  }
  
  /**
   * Custom heads first decode the local file; if that fails, ImageLoader fetches it using the
   * client ip as serverIp and caches it to the same path. Other heads map to a bundled icon.
   */
  private void loadHead(String headName, final CircularImageView headView, String tag) {
    if (ShareUtil.isCustomHead(headName)) {
      String headPath = ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(headName);
      Bitmap bmp = ShareUtil.decodeSampledBitmap(headPath, 0, 0);
      if (bmp == null) {
        ImageRequest req = new ImageRequest();
        req.sourceType = 3;
        req.path = headPath;
        req.cachePath = headPath;
        req.url = headName;
        req.type = 7;
        req.serverIp = tag;
        
        ImageLoader.getInstance().load(req, headView, new ImageLoadListener() {
          @Override
          public void onLoadStart(ImageRequest request, View view) {
          }
          
          @Override
          public void onLoadFailed(ImageRequest request, View view, ImageLoadError erro) {
          }
          
          @Override
          public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
            // A null result leaves the head as it was.
            if (bitmap != null) {
              headView.setImageBitmap(bitmap);
            }
          }
          
          @Override
          public void onLoadCancelled(ImageRequest request, View view) {
          }
        });
      }
      else {
        headView.setImageBitmap(bmp);
      }
    }
    else {
      headView.setImageResource(ProtocolConfig.headIconIds[ShareUtil.getHeadIndex(headName)]);
    }
  }
  
  public void hideShakeTips() {
    SettingsStore.getInstance().putBoolean("has_show_shake_tips", true);
    
    clickTipsView.setVisibility(View.GONE);
  }
  
  public boolean isShowing() {
    return shown;
  }
  
  public void hide() {
    shown = false;
    setVisibility(View.GONE);
  }
  
  public void show() {
    shown = true;
    
    setVisibility(View.VISIBLE);
    
    // Rows are rebuilt on every show from the current list.
    listView.removeAllViews();
    
    int count = AppState.clientInfoList.size();
    int rowCount = 0;
    // Ceiling division: 9 clients give 3 rows, 8 give 2, 0 give none.
    if (count % 4 == 0) {
      rowCount = count / 4;
    }
    else {
      rowCount = count / 4 + 1;
    }
    
    for (int i = 0; i < rowCount; i++) {
      LinearLayout rowLayout = new LinearLayout(getContext());
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      // Width 0 with weight 1 gives four equal columns; one params object is shared by each row's
      // items.
      android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1);

      for (int k = 0; k < 4; k++) {
        View item = View.inflate(getContext(), R.layout.view_user_item, null);

        CircularImageView head = (CircularImageView) item.findViewById(R.id.head);

        ImageView headBg = (ImageView) item.findViewById(R.id.headBg);
        ImageView typeIcon = (ImageView) item.findViewById(R.id.type);
        TextView nickView = (TextView) item.findViewById(R.id.nick);
        
        // Row-major index: row 1, column 2 is client 6.
        final int index = i * 4 + k;
        if (index < count) {
          final ModelClientInfo client = AppState.clientInfoList.get(index);
          
          loadHead(client.headName, head, client.ip);
          
          headBg.setVisibility(View.INVISIBLE);

          if (client.isHost == 1) {
            typeIcon.setVisibility(View.VISIBLE);
          } else {
            typeIcon.setVisibility(View.INVISIBLE);
          }

          nickView.setText(client.nick);
          
          item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              activity.shakeClient(client);
            }
          });
          
          // Kick by long-press is offered only when the local user is host.
          if (AppState.clientInfo.isHost == 1) {
            item.setOnLongClickListener(new OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                activity.confirmKickClient(client);
                return true;
              }
            });
          }
        } else {
          // Padding cells in the last row stay invisible rather than gone, so the slots keep their
          // width.
          head.setVisibility(View.INVISIBLE);
          
          typeIcon.setVisibility(View.INVISIBLE);

          nickView.setVisibility(View.INVISIBLE);
        }

        rowLayout.addView(item,lp);
      }
      
      listView.addView(rowLayout);
    }
  }
  
  public void setData(TransferDoorActivity activity, String netInfo,String password) {
    this.activity = activity;
    this.netInfo = netInfo;
    this.password=password;
    netView.setText(netInfo);
    
    // A null or empty password hides the password row.
    if (TextUtils.isEmpty(password)) {
      pwdLayout.setVisibility(View.GONE);
    }else{
      pwdView.setText(this.password);
    }
  }
}
