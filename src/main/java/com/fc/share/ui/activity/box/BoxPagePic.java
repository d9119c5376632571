/*
 * Picture page of the box pager: a list over BoxFileItem entries with an empty-state view and an
 * add button. setData must run first because it supplies the host activity. It starts a worker
 * thread that lists pictures, sorts them newest first, and sends message 1 to a handler. The
 * handler then sets the empty state, hasData, the edit button and the adapter. addItems and
 * removeItems later apply add and manage results to the same items list in place.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BoxPagePic extends RelativeLayout implements Handler.Callback {

    private BoxContentActivity activity;
    // 新增按钮
    private ImageView addButton;
    // 无数据界面
    private RelativeLayout noDataView;
    // 数据视图
    private ListView listView;
    
    private Handler handler;
    private List<BoxFileItem> items;

    private BoxPagePicAdapter adapter;
    
    //是否有数据
    private boolean hasData;


    public BoxPagePic(Context context) {
        super(context);
        
        View.inflate(context, R.layout.view_box_pagepic, this);

        initViews();
    }

    private void initViews() {

        listView = (ListView) findViewById(R.id.gridView);
        noDataView = (RelativeLayout) findViewById(R.id.noData);
        noDataView.setVisibility(View.INVISIBLE);
        
        addButton = (ImageView) findViewById(R.id.picAdd);
        
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 comes back to BoxContentActivity.onActivityResult, which calls
                // addItems. activity is null until setData has run.
                ActivityUtil.startActivityForResult(activity, BoxChoicePicActivity.class, 1, null);
            }
        });
    
        // Built in the constructor, so it posts to the thread that created the view. This lets the
        // worker thread hand its result back.
        handler = new Handler(this);
        
        adapter = new BoxPagePicAdapter(this);
        
        listView.setAdapter(adapter);
    }

    private void getData() {
        // 加载
        activity.showLoading();
        new Thread() {
         
            @Override
            public void run() {
                // Assigned on the worker thread. Other methods read items after message 1 arrives
                // or after later user actions.
                items = LockBoxStorage.listPictures();
                
                if(items.size() > 0){
                    //排序
                    Collections.sort(items, new Comparator() {

                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return compareItems((BoxFileItem)arg0, (BoxFileItem)arg1);
                        }
                        
                      //按时间 降序
                      public int compareItems(BoxFileItem item1,BoxFileItem item2){
                          // Larger createTime sorts first. For example, times 200 and 100 give -1,
                          // so the 200 item comes first.
                          if(item1.createTime > item2.createTime){
                              return -1;
                          }else if(item1.createTime < item2.createTime){
                              return 1;
                          }else{
                              return 0;
                          }
                      }
                    });
                }
                
                handler.sendEmptyMessage(1);
                
            }
        }.start();

    }
    
    /**
     * For each path it does a linear search by dataId and removes only the first match. Unknown
     * paths are ignored.
     */
    public void removeItems(ArrayList<String> destorys){
        if(items == null || destorys == null){
            return;
        }
        //删除操作
        for (String path : destorys) {
            if(items != null){
                for (int i = 0,n = items.size(); i < n; i++) {
                    if(items.get(i).dataId.equals(path)){
                        items.remove(i);
                        // The break is needed because n was captured before the removal, so
                        // continuing would read past the shortened list.
                        break;
                    }
                }
            }
        }
        
        // Only a list that has become empty changes the views. A list with items left keeps its
        // current state.
        adapter.notifyDataSetChanged();
        if (0 == items.size()) {
            hasData = false;
            noDataView.setVisibility(View.VISIBLE);
            activity.setEditVisibility(View.INVISIBLE);
        }
    }


    public boolean isHasData() {
        return hasData;
    }

    /**
     * Prepends the selection left in AppState.selectedBoxItems, then clears and nulls that field
     * so the selection is used once. For example, [C] plus the selection [A, B] becomes [A, B, C].
     * items is created here if no load has run.
     */
    public void addItems() {
        if(items == null){
            items = new ArrayList<BoxFileItem>();
        }
        items.addAll(0,AppState.selectedBoxItems);
        AppState.selectedBoxItems.clear();
        AppState.selectedBoxItems = null;
        adapter.notifyDataSetChanged();
        noDataView.setVisibility(View.INVISIBLE);
        hasData = true;
        activity.setEditVisibility(View.VISIBLE);
    }

    

    public BaseActivity getAty() {
        
        return activity;
    }
    /**
     * 获得当前数据
     */
    public List<BoxFileItem> getCurData(){
        // Returns a new list holding the same item references, so the manage screen cannot change
        // this page's list. Returns null before any load.
        if(items != null){
            List<BoxFileItem> mItems = new ArrayList<BoxFileItem>();
            mItems.addAll(items);
            return mItems;
        }else{
            return null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            activity.hideLoading();
            // An empty result shows the no-data view and hides the edit button. Any items show the
            // edit button.
            if (items.size() > 0) {
                noDataView.setVisibility(View.INVISIBLE);
                activity.setEditVisibility(View.VISIBLE);
                hasData = true;
            } else {
                Logger.logError("tag", "noData");
                hasData = false;
                noDataView.setVisibility(View.VISIBLE);
                activity.setEditVisibility(View.INVISIBLE);
            }
            adapter.setItems(items);
            break;
        default:
            break;

        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }

    /**
     * Called by selectPage on the first visit, and each call starts a new background load.
     */
    public void setData(BoxContentActivity activity) {
        this.activity = activity;
        getData();
    }
    
}
