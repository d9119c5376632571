/*
 * Base class for the app's activities: on creation it finishes any activity other than
 * MainActivity until AppState.loggedIn is set, then builds the request holder and loading overlay,
 * tints the status bar and registers itself. Non-main activities go on the shared static
 * activityStack and leave it in onDestroy, while MainActivity is kept in mainInstance;
 * getTopActivity reads both to find the newest live activity. Subclasses supply initViews, which
 * runs last in onCreate so the helper and overlay already exist, and may override the empty event
 * hooks. ErrorHandler is an abstract request callback that routes error -999 to onUnauthorized.
 */
package com.fc.share.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.app.http.RequestCallback;
import com.app.http.RequestHolder;
import com.app.http.HttpRequest2;
import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.data.AppState;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.view.LoadingOverlay;
import com.fc.share.ui.view.WebLoadingView;
import com.fc.share.util.LoginManager;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

import java.util.Stack;

public abstract class BaseActivity extends Activity {
	/**
	 * Created in onCreate, so getHelper returns null before that or when onCreate finished the
	 * activity at the login check.
	 */
	private RequestHolder helper;
	private LoadingOverlay loadingDialog;
	private WebLoadingView progressDialog;
	/**
	 * Shared by all instances; holds live non-main activities in creation order, with the newest
	 * on top.
	 */
	public static Stack<BaseActivity>activityStack = new Stack<BaseActivity>();
	public static BaseActivity mainInstance;
	
	protected abstract void initViews();

	public void showLoading(){
		loadingDialog.show();
	}
	public void hideLoading(){
		loadingDialog.hide();
	}
	
	/**
	 * The web loading view is created on the first call and reused afterwards.
	 */
	public void showProgress(){
		if (progressDialog == null){
			progressDialog = new WebLoadingView(this);
		}
		progressDialog.show(true, true);
	}
	public void hideProgress(){
		// Calling this before any showProgress does nothing, because the view does not exist yet.
		if (progressDialog != null){
			progressDialog.hide();
		}
	}
	/**
	 * Empty hooks for subclasses to override; the base class takes no action on these events.
	 */
	public void onDialogDismissed(ShareItem item){
		
	}
	public void onPopupDismissed(ShareFile file){
		
	}
	public void onResultDismissed(ShareCollection item){
		
	}
	public void onDialogShown(ShareItem item){
		
	}
	public void onPopupShown(ShareFile file){
		
	}
	public void onProgressShown(ShareMedia item){
		
	}

	public void onProgressShownWithMessage(ShareMedia item,String message){

	}
	public void onResultReceived(ShareCollection file){
		
	}
	public void onItemClicked(ShareGroup group,int index){
		
	}
	
	public RequestHolder getHelper() {
		return helper;
	}
	
	@Override
	protected void onCreate(Bundle savedState){
		super.onCreate(savedState);
		String className = getClass().getSimpleName();
		Logger.logDebug("BaseActivity", "oncreate:"+className);
		// While not logged in, only MainActivity may be created; any other class finishes at once
		// and skips all setup below, including initViews. MainActivity sets the flag and loads
		// client info, so later activities pass this check.
		if (!AppState.loggedIn){
			// only MainActivity may start the app
			if (!className.equals("MainActivity")){
				finish();
				return;
			}
			AppState.loggedIn = true;
			LoginManager.loadClientInfo();
		}
		helper = new RequestHolder(this);
		loadingDialog = new LoadingOverlay(this);
		// BoxPlayer gets the black1 color resource; every other class gets purple_bg.
		int carColor = className.equals("BoxPlayer")?R.color.black1:R.color.purple_bg;
		tintStatusBar(carColor);
		if (!className.equals("MainActivity")){
			if (activityStack != null){
				// The contains check keeps at most one entry per instance.
				if (!activityStack.contains(this)){
					activityStack.add(this);
				}
			}
		} else {
			mainInstance = this;
		}
		initViews();
	}
	
	private void tintStatusBar(int index){
		// The translucent status flag and tint are applied only on API 19 and later; older
		// versions keep the default status bar.
		if (Build.VERSION.SDK_INT >= 19){
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(params);
			StatusBarHelper ins = new StatusBarHelper(this);
			ins.setTintEnabled(true);
			ins.setTintColor(index);
		}
	}
	
	/**
	 * Returns the newest stacked activity, or mainInstance when the stack is empty, which may
	 * itself be null.
	 */
	public static BaseActivity getTopActivity(){
		if (activityStack != null && activityStack.size() > 0)
			return activityStack.lastElement();
		return mainInstance;
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		String className = getClass().getSimpleName();
		if (!className.equals("MainActivity")){
			if (activityStack != null){
				if (activityStack.contains(this)){
					activityStack.remove(this);
				}
			}
		} else if (mainInstance == this) {
			// Reached only when mainInstance still points to this activity, so a newer
			// MainActivity already registered is left in place.
			mainInstance = null;
		}
		// Activities that implement EventListener are unregistered from the event bus here on
		// destroy.
		if (this instanceof EventListener) {
			EventBus.getInstance().unregister((EventListener) this);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	public void onStateChanged(int newState){
		
	}
	public void onStatusChanged(int kind){
		
	}
	
	public abstract class ErrorHandler implements RequestCallback{
		@Override
		public void onError(int err, String errMsg, HttpRequest2 obj){
			// Error -999 goes to onUnauthorized and 51 returns at once; other codes take no action
			// in this base class.
			if (err == -999){
				onUnauthorized();
				return;
			}
			else if (err == 51){
				return;
			}else if(!TextUtils.isEmpty(errMsg)){
			}
		}
		
		public void onUnauthorized(){
			
		}
	}
}
