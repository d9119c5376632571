/*
 * Offers several ways to invite others to the app: opening a free-software screen, sending the
 * installed APK over Bluetooth, and posting a share link to QQ, Qzone, a WeChat chat or WeChat
 * Moments. Clicks go through onClick to onStateChanged, which needs AppState.loginInfo.share to be
 * loaded and otherwise starts a login or shows a no-network toast. QQ and Qzone results come back
 * through onActivityResult to a ShareListener, and a successful result calls reportShare, which
 * reads the static shareId and shareType set in onStateChanged. The EventBus registration made in
 * findViews lets event 101 also trigger reportShare. onConfirm removes that registration when the
 * screen is left, and switches Bluetooth off if this screen switched it on.
 */
package com.fc.share.ui.activity.navigation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsarex.ApkUtils;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.LoginCallback;
import com.fc.share.util.LoginManager;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.app.http.HttpRequest2;
import com.app.http.RequestLauncher;
import com.common.event.EventBus;
import com.common.event.EventListener;
import com.feiniaokc.fc.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener, EventListener, OnConfirmListener {
    private ViewTitle titleView;
    private RelativeLayout webLayout;
    private RelativeLayout bluetoothLayout;
    private TextView tipsView;
    private ImageView qrCodeView;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout wechatLayout;
    private LinearLayout pyqLayout;
    
    private Tencent tencent  ;
    private IWXAPI wxApi ;
    
    
    /**
     * Written by onStateChanged just before each share and read by reportShare; because they are
     * static, every instance sees the most recent values.
     */
    public static int shareId ;
    public static int shareType ;
  
    
    /**
     * Receives the outcome of QQ and Qzone shares and keeps the platform number it was built with
     * (1 for QQ, 2 for Qzone in the calls shown).
     */
    class ShareListener implements IUiListener{
    	public int platform ;
    	public ShareListener( int platform ){
    		this.platform = platform ;
    	}
		@Override
		public void onCancel() {
			ToastUtil.getInstance().show("分享取消", Toast.LENGTH_SHORT);
		}

		@Override
		public void onComplete(Object arg0) {
			Logger.logError("tag", "share arg0=="+arg0);
			// A null result shows no toast at all; optInt returns 0 for a missing "ret" key, so a
			// result without that key also counts as success.
			if(arg0 != null ){
				JSONObject obj = (JSONObject)arg0 ;
				int code = obj.optInt("ret");
				if( code == 0 ){
					ToastUtil.getInstance().show("分享成功", Toast.LENGTH_SHORT);
					reportShare();
				}else{
					ToastUtil.getInstance().show("分享失败", Toast.LENGTH_SHORT);
				}
			}
		}

		@Override
		public void onError(UiError arg0) {
			ToastUtil.getInstance().show("分享失败", Toast.LENGTH_SHORT);
		}
    	
    }
    private ShareListener shareListener;
    
  /**
   * The chat scene uses the chat URL and Title as the message title; any other scene value uses
   * the Moments URL with Content as the title. Any exception along the way, such as missing share
   * data, ends in the error toast instead of a crash.
   */
  private void shareToWeixin( int sciene ){
      try{
    	  wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
          // The thumbnail comes from the share icon's file on the SD card, taken by file name from
          // the icon URL; the launcher icon is used when decoding yields null.
          Bitmap sourceBitmap = ShareUtil.decodeSampledBitmap(ShareUtil.getSdcardPath() + "/" + ShareUtil.getFileName(AppState.loginInfo.share.Icon), 0,0);
          if( sourceBitmap == null){
        	  sourceBitmap =  BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);          
          }          
          WXWebpageObject webpage = new WXWebpageObject();    
          webpage.webpageUrl = sciene == SendMessageToWX.Req.WXSceneSession ? AppState.loginInfo.share.UrlWeixinHY : AppState.loginInfo.share.UrlWeixinPYQ ;
          WXMediaMessage msg = new WXMediaMessage(webpage);      
          msg.title = sciene == SendMessageToWX.Req.WXSceneSession ? AppState.loginInfo.share.Title : AppState.loginInfo.share.Content ;    
          msg.description = AppState.loginInfo.share.Content ;
          Bitmap thumb = Bitmap.createScaledBitmap(sourceBitmap, 150, 150, true);      
          msg.thumbData = ShareUtil.bitmapToBytes( thumb ,true);      
          SendMessageToWX.Req req = new SendMessageToWX.Req();      
          // The timestamp suffix gives each request its own transaction string.
          req.transaction = "webPage" + System.currentTimeMillis();      
          req.message = msg;  
          // Any scene other than a chat session is sent as a Moments post.
          req.scene = sciene == SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;                
          wxApi.sendReq(req);
      }catch( Exception e ){
  		ToastUtil.getInstance().show("分享异常", Toast.LENGTH_SHORT);
      	
      }
    	
    }
    
    @Override
    protected void initViews() {
        setContentView(R.layout.aty_invite);
        findViews();
    }
    // set once this screen had bluetooth switched on to send the apk; it is switched off on leaving
    private boolean bluetoothEnabledHere;

    /**
     * Registers for bus events and stores the installed APK's path in AppState.apkPath, which
     * shareViaBluetooth later sends.
     */
    private void findViews() {
        EventBus.getInstance().register(this);
        AppState.apkPath = getApplicationInfo().sourceDir ;
        titleView = (ViewTitle)findViewById(R.id.viewTitle);
        titleView.setTitleRes(this , R.string.main_navigation_invite);
        webLayout = (RelativeLayout)findViewById( R.id.web ) ;
        bluetoothLayout = (RelativeLayout)findViewById( R.id.blooth ) ;
        tipsView = (TextView)findViewById( R.id.tips ) ;        
        qrCodeView = (ImageView)findViewById( R.id.qrCode ) ;
        webLayout.setOnClickListener(this);
        bluetoothLayout.setOnClickListener(this);
        qqLayout = (LinearLayout)findViewById( R.id.qq ) ;
        qzoneLayout = (LinearLayout)findViewById( R.id.qzone ) ;
        wechatLayout = (LinearLayout)findViewById( R.id.wechat ) ;
        pyqLayout = (LinearLayout)findViewById( R.id.pyq ) ;
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        pyqLayout.setOnClickListener(this);

        // The QR code image follows the build channel; if both substrings match, the second
        // assignment wins.
        if (ShareUtil.getMetaData(getApplicationContext(), "UMENG_CHANNEL").contains("huawei")) {
            qrCodeView.setBackgroundResource(R.drawable.code_huawei);
        }
        if(ShareUtil.getMetaData(getApplicationContext(), "UMENG_CHANNEL").contains("yyb")){
        	qrCodeView.setBackgroundResource(R.drawable.code_yyb);
        }
    }

    /**
     * Returns early with a toast when the device has no Bluetooth adapter. In the dialog, only the
     * right button goes on to enableBluetooth; the left button and cancel just close it.
     */
    private void showBluetoothDialog() {
        if( BluetoothAdapter.getDefaultAdapter() == null ){
        	ToastUtil.getInstance().show("该手机不支持蓝牙", Toast.LENGTH_SHORT);
        	return ;        	
        }
        final DialogController dialog = new DialogController( this );
        dialog.show( 1 , new DialogCallback() {			
			@Override
			public void onRight() {
	            dialog.cancelDialog();
	            enableBluetooth();
			}			
			@Override
			public void onLeft() {
	            dialog.cancelDialog() ;
			}			
			@Override
			public void onCancel() {
	            dialog.cancelDialog() ;				
			}
		});
        dialog.showBluetoothPrompt();
        dialog.showDialog();
    }
    
    private void enableBluetooth(){
		// When Bluetooth is off, the system is asked to enable it under request code 100, and
		// sending continues in onActivityResult. When it is already on, bluetoothEnabledHere stays
		// false, so leaving the screen does not switch it off.
		if( !BluetoothAdapter.getDefaultAdapter().isEnabled() ){
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 100);
		}else{
			shareViaBluetooth();
		}    	
    }

    /**
     * Builds an ACTION_SEND intent with the APK as its stream and keeps only the handling
     * activities whose process name contains "bluetooth", keyed by process name. If a handler
     * shares a process name with another, the later one replaces it. An exception or an empty
     * match ends the method without any message.
     */
    private void shareViaBluetooth() {
        Intent intent = new Intent();
        HashMap target = null;
        try {
            intent.setAction(Intent.ACTION_SEND);
            File file = new File(AppState.apkPath);

            intent.putExtra(Intent.EXTRA_STREAM, ShareUtil.getFileUri(intent, this.getApplication(), file));
            intent.setType("*/*");

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

            target = new HashMap();

            for (ResolveInfo info : list) {
                ActivityInfo activity = info.activityInfo;

                String processName = activity.applicationInfo.processName;

                int index = processName.indexOf("bluetooth");

                if (index < 0) {
                    continue;
                }

                target.put(processName, activity);
            }
        } catch (Exception e) {
        }

        if (target == null || target.size() == 0) {
            return;
        }

        // prefer the stock bluetooth sender, then MediaTek's, then any other
        ActivityInfo found = (ActivityInfo) target.get("com.android.bluetooth");

        if (found == null) {
            found = (ActivityInfo) target.get("com.mediatek.bluetooth");
        }

        if (found == null) {
            // HashMap iteration order is unspecified, so the fallback handler can be any remaining
            // entry.
            for (Object ac : target.values()) {
                found = (ActivityInfo) ac;
                break;
            }
        }

        if (found != null) {
            // Setting an explicit component sends the intent straight to that handler without
            // showing a chooser.
            intent.setComponent(new ComponentName(found.packageName, found.name));
            startActivity(intent);
        }
    }

	/**
	 * Each call installs a new listener, which onActivityResult forwards to. The Tencent instance
	 * is created lazily once and shared with shareToQzone.
	 */
	private void shareToQQ(){
		shareListener = new ShareListener( 1 );
		if( tencent == null ){
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", AppState.loginInfo.share.Title);
		bundle.putString("summary", AppState.loginInfo.share.Content);
		bundle.putString("targetUrl", AppState.loginInfo.share.UrlQQHy);
		bundle.putString("imageUrl", AppState.loginInfo.share.Icon);
		bundle.putString("appName", "文件分享");
		tencent.shareToQQ(this, bundle, shareListener);		
	}
	private void shareToQzone( ){
		shareListener = new ShareListener( 2 );
		if( tencent == null ){
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		final Bundle bundle = new Bundle();
		bundle.putString("title", AppState.loginInfo.share.Title);
		bundle.putString("summary", AppState.loginInfo.share.Content);
		bundle.putString("targetUrl", AppState.loginInfo.share.UrlQQZone);
		// Qzone takes the image as a list of URLs; here the list holds only the share icon.
		ArrayList<String > imageUrls = new ArrayList<String>();
		imageUrls.add(AppState.loginInfo.share.Icon);
		bundle.putStringArrayList("imageUrl", imageUrls);
		tencent.shareToQzone(this, bundle, shareListener);				
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 is the Bluetooth-enable request, and only RESULT_OK marks Bluetooth as enabled
		// here and sends the APK. Every other request code goes to the Tencent SDK, but only once
		// a share has set shareListener.
		if( requestCode == 100 ){
			if( resultCode == Activity.RESULT_OK ){
				bluetoothEnabledHere = true;
				shareViaBluetooth();
			}	
		}else{
			if( shareListener != null ){
				Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
			}				
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onClick(View v) {
        // The four share buttons map to states 1 to 4, which onStateChanged also stores as
        // shareType.
        switch (v.getId()) {
            case R.id.web: //免费软件
            	ActivityUtil.startActivity(this, WebFreeActivity.class, null);
                break;
            case R.id.blooth://蓝牙分享
                showBluetoothDialog();
                break;
            case R.id.qq: //qq
            	onStateChanged(1);
                break;
            case R.id.qzone: //qq空间
            	onStateChanged(2);
                break;
            case R.id.wechat: //微信
            	onStateChanged(3);
                break;
            case R.id.pyq: //朋友圈
            	onStateChanged(4);
                break;
        }
    }

    @Override
    public void onConfirm() {
        // Unregistering first stops bus events from reaching the screen after it finishes.
        // Bluetooth is disabled only if this screen turned it on and it is still on.
        EventBus.getInstance().unregister(this);

        if (bluetoothEnabledHere) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null && adapter.isEnabled()) {
                adapter.disable();
            }
        }
        ActivityUtil.finishActivity(this);
    }
    
    /**
     * When login is required, a login is started and nothing is reported. Otherwise it posts
     * shareId, shareType, the user id and the token as encoded request data. The success response
     * is ignored, and errors fall through to ErrorHandler's default handling.
     */
    public void reportShare(){
    	if(  ShareUtil.isLoginRequired() ){
    		new LoginManager(this, 3).login(100, new LoginCallback() {				
				@Override
				public void onLoginFinished() {
					
				}
			});
    	}else{
    		Map<String, String> params = new HashMap<String, String>() ;
            params.put("shareId", shareId+"" );
            params.put("shareType", shareType+"");
            params.put("IDUser", AppState.userId  );
            params.put("token", AppState.token  );        		
            RequestLauncher.getInstance().request(this, "http://api.share.example/api/v1/share_succ", HttpRequest2.buildRequestData(params, "ENCRYPTION_KEY_PLACEHOLDER"), new ErrorHandler(){
                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onError(int errorCode, String errorMsg, HttpRequest2 request) {
                    super.onError(errorCode, errorMsg, request);
                }                	
            } ) ;    		     		
    	}

    }	
    
    
	/**
	 * Without share data, an offline device gets the no-network toast right away. An online device
	 * starts a login and shows the same toast when it finishes, so the user has to tap again. A
	 * state outside 1 to 4 still sets shareId and shareType but starts no share.
	 */
	public void onStateChanged(int state) {
		if( AppState.loginInfo == null || AppState.loginInfo.share == null ){
			if( !ApkUtils.isNetworkAvailable(getApplicationContext())){
				ToastUtil.getInstance().show(R.string.no_network_share, Toast.LENGTH_SHORT );	
			}else{
				new LoginManager(this, 3).login(100, new LoginCallback() {				
					@Override
					public void onLoginFinished() {
						ToastUtil.getInstance().show(R.string.no_network_share, Toast.LENGTH_SHORT);	
					}
				});				
			}
			return ;
		}
		this.shareId = AppState.loginInfo.share.IDShare ;
		this.shareType = state ;
		switch( state  ){
		case 1:
			shareToQQ();
			break ;
		case 2:
			shareToQzone();
			break ;		
		case 3:
			shareToWeixin( SendMessageToWX.Req.WXSceneSession );
			break ;
		case 4:
			shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
			break ;
		}		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routing back through onConfirm makes sure the bus unregistration and Bluetooth cleanup
        // happen on this exit too.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            onConfirm();
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onEvent( int eventCode, int param1, int param2, Object objParam ){
		// Event code 101 is the only one acted on; it sends the share report.
		if( eventCode == 101 ){
			reportShare();
		}
	}	
    
    
}
