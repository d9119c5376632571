/*
 * Shows the current user's messages as a paged list. initViews sets the layout, wires the list
 * with its footer loader and requests page 1; each response is parsed and passed to onDataLoaded,
 * which feeds MsgAdapter along with the current page and the page count. ScrollListener asks for
 * the next page when the footer row comes into view, and the loading flag keeps it to one request
 * at a time. updateEmptyView shows or hides the empty placeholder after every response.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.http.HttpRequest2;
import com.app.http.RequestLauncher;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelMsgListData;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.ui.view.ListViewBottomLoadingUI;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.feiniaokc.fc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MsgActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleView;
    private ListView listView;
    private ListViewBottomLoadingUI loadingUi;
    private MsgAdapter adapter;
    private LinearLayout emptyLayout;
    /**
     * Starts true so scrolling cannot request another page before the first response arrives;
     * onDataLoaded and onLoadEnd clear it.
     */
    private boolean loading = true;

    /**
     * Page 1 shows the full loading view, while later pages rely on the footer shown by the scroll
     * listener. On failure, page 1 hides the loading view and later pages hide the footer.
     */
    public void onStateChanged(final int page) {
        if (page == 1) {
            showLoading();
        }
        Map<String, String> params = new HashMap<String, String>() ;
        params.put("page", page+"" );
        params.put("IDUser", AppState.userId  );
        params.put("token", AppState.token  );        
        RequestLauncher.getInstance().request(this, "http://api.share.example/api/v1/message_list", HttpRequest2.buildRequestData(params, "ENCRYPTION_KEY_PLACEHOLDER"), new ErrorHandler(){
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                JSONObject response = (JSONObject) data;
                ModelMsgListData result = JsonUtils.fromJson(response, ModelMsgListData.class);
                if (result != null) {
                    onDataLoaded(result);
                } else {
                    if (page != 1) {
                        onLoadEnd();
                    }
                }
                updateEmptyView();
            }

            @Override
            public void onError(int errorCode, String errorMsg, HttpRequest2 request) {
                super.onError(errorCode, errorMsg, request);
                if (page == 1) {
                    hideLoading();
                } else {
                    onLoadEnd();
                }
                updateEmptyView();
            }
        } ) ;
    }

    private void findViews() {
        titleView = (ViewTitle)findViewById(R.id.viewTitle);
        titleView.setTitleRes(this , R.string.main_navigation_msg);
        listView = (ListView)findViewById( R.id.list );
        loadingUi = new ListViewBottomLoadingUI( listView );
        adapter = new MsgAdapter( this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener( new ScrollListener() );
        emptyLayout = (LinearLayout)findViewById( R.id.noDataLL ) ;
    }
    
    private void hideBottomLoading(){
    	loadingUi.hideLoading();
    }

    private void showBottomLoading(){
    	loadingUi.showLoading();
    }
    
    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

    public void onDataLoaded(ModelMsgListData data) {
        loading = false;
        this.hideBottomLoading();
        if (adapter != null && listView != null && data != null) {
            // A page 1 response clears the existing items, so reloading replaces the list instead
            // of adding to it.
            if (data.Page == 1) {
                adapter.clearItems();
            }
            // PageNum, the page count, is stored as the selected count, and Page as the selected
            // index; the scroll listener compares the two to decide whether another page exists.
            adapter.setSelectedCount(data.PageNum);
            adapter.setSelectedIndex(data.Page);
            adapter.setItems(data.List);
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                return;
            }
            // load the next page once the footer row becomes visible
            if (adapter != null && adapter.getCount() != 0 && (firstVisibleItem + visibleItemCount - 1) == adapter.getCount()) {
                // On page 2 of 5 this requests page 3; once the index reaches the count, no
                // further request is made.
                if (adapter.getSelectedIndex() < adapter.getSelectedCount()) {
                    int newPage = adapter.getSelectedIndex() + 1;
                    if (newPage > 1) {
                        showBottomLoading() ;
                        loading = true;
                        onStateChanged(newPage);
                    }
                }
            }
        }
    }

    /**
     * Hides the placeholder when there are items, returning early if it is already gone; an empty
     * adapter shows it.
     */
    public void updateEmptyView() {
        if (adapter.getCount() > 0) {
            if (emptyLayout.getVisibility() == View.GONE) {
                return;
            }
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_msg);
        findViews();
        onStateChanged( 1 );
    }

	public void onLoadEnd() {
		loading = false;
		hideBottomLoading();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled through onConfirm, which finishes the screen.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            onConfirm();
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }    
}
