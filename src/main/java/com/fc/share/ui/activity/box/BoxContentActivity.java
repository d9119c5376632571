/*
 * Shows the box contents in a two-page pager, with pictures at index 0 and videos at index 1, plus
 * settings and edit buttons. initViews sets the layout, wires the buttons, and then, in initPages,
 * turns leftover .play files back into .fnkc and deletes .temp files in both storage folders
 * before it builds the pages. Each page loads its data only the first time it is selected, and the
 * first load waits for the AdManager callback. Results from the add and manage screens come back
 * through onActivityResult and go to the matching page. The activity closes on back, on event 108,
 * or when it stops while the app is no longer in the foreground.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.choicefile.ChoicePagerAdapter;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.OnSelectListener;
import com.fc.share.ui.view.ViewPagerTitle;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.AdManager;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class BoxContentActivity extends BaseActivity implements EventListener,OnConfirmListener {

    private ViewTitle titleBar;
    // 视图name
    private ViewPagerTitle pageTitle;
    // 视图
    private ViewPager viewPager;
    // 设置按钮
    private RelativeLayout setButton;
    // 编辑按钮
    private RelativeLayout editButton;
    // 图片视图
    private BoxPagePic picPage;
    // 视频视图
    private BoxPageVideo videoPage;
    // 界面管理
    private ArrayList<View> pages;
    // 加载状态
    private boolean loading;
    // 页面加载状况
    private int[] pageLoaded = { 0, 0 };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On a first visit it marks the page and calls setData, whose handler sets the edit button
     * when loading ends. On later visits it only syncs the edit button with that page's hasData.
     * For example, a first swipe to page 1 starts the video load, and returning to page 0 just
     * shows or hides the edit button.
     */
    private void selectPage(int page) {

        if (pageLoaded[page] == 0) {
            // 设置加载状态
            pageLoaded[page] = 1;
            switch (page) {
            case 0:
                picPage.setData(this);
                break;
            case 1:
                videoPage.setData(this);
                break;
            default:
                break;
            }
        } else {
            if (page == 0) {// 图片
                if (picPage.isHasData()) {
                    setEditVisibility(View.VISIBLE);
                } else {
                    setEditVisibility(View.INVISIBLE);
                }
            } else {
                if (videoPage.isHasData()) {
                    setEditVisibility(View.VISIBLE);
                } else {
                    setEditVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setupViews() {
        
        // Each exit path (onConfirm, event 108 and onStop) unregisters this listener before
        // finishing.
        EventBus.getInstance().register(this);

        titleBar = (ViewTitle) findViewById(R.id.viewTitle);
        titleBar.setTitleRes(this, R.string.box_content);
        pageTitle = (ViewPagerTitle) findViewById(R.id.viewPageTitle);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        setButton = (RelativeLayout) findViewById(R.id.boxSet);
        editButton = (RelativeLayout) findViewById(R.id.boxEdit);
        // Stays hidden until a loaded page reports that it has data.
        editButton.setVisibility(View.INVISIBLE);

        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动设置界面
                ActivityUtil.startActivity(BoxContentActivity.this, BoxSetActivity.class, null);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动编辑界面
                // 图片
                if (viewPager.getCurrentItem() == 0) {
                    // A copy of the picture list is passed through the shared AppState field, not
                    // the intent. Request code 3 is handled by the picture-manage branch of
                    // onActivityResult.
                    AppState.uploadBoxItems = picPage.getCurData();
                    ActivityUtil.startActivityForResult(BoxContentActivity.this, BoxPicManageActivity.class, 3,
                            null);
                    // 视频
                } else {
                    // The video copy goes into AppState.downloadBoxItems, and request code 4
                    // routes the result back to videoPage.removeItems.
                    AppState.downloadBoxItems = videoPage.getCurData();
                    ActivityUtil.startActivityForResult(BoxContentActivity.this, BoxVideoManageActivity.class,
                            4, null);
                }
            }
        });

    }

    private void initPages() {
        
        // 将.play文件恢复为.fnkc，删除.temp临时文件
        String path = LockBoxStorage.getPicturesDir();
        if(!TextUtils.isEmpty(path)){
            File f = new File(path);
            // list() is called only to visit each file name. The filter always returns false, so
            // the returned array is empty and unused, and the work is done as a side effect.
            f.list(new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String filename) {
                    if(filename.endsWith(".play")){
                        File srcFile = new File(dir,filename);
                        // Swaps the suffix, for example "clip.play" (9 chars) minus ".play" (5)
                        // gives "clip", so the new name is "clip.fnkc". ShareUtil.toggleEncryption
                        // then runs on the renamed path.
                        String destTmp = filename.substring(0, filename.length() - ".play".length()) + ".fnkc";
                        File destFile = new File(dir,destTmp);
                        srcFile.renameTo(destFile);
                        ShareUtil.toggleEncryption(destFile.getPath());
                    }else if(filename.endsWith(".temp")){//.temp
                        Logger.logError("tag", "fileName=="+filename+",dir=="+dir.getAbsolutePath());
                        File file = new File(dir,filename);
                        file.delete();
                    }
                    return false;
                }
            });
        }
        // 将.play文件恢复为.fnkc，删除.temp临时文件
        String videopath = LockBoxStorage.getVideosDir();
        if(!TextUtils.isEmpty(videopath)){
            File f = new File(videopath);
            // Same restore and delete pass for the videos folder, without logging deleted names.
            f.list(new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String filename) {
                    if(filename.endsWith(".play")){
                        File srcFile = new File(dir,filename);
                        String destTmp = filename.substring(0, filename.length() - ".play".length()) + ".fnkc";
                        File destFile = new File(dir,destTmp);
                        srcFile.renameTo(destFile);
                        ShareUtil.toggleEncryption(destFile.getPath());
                    }else if(filename.endsWith(".temp")){//.temp
                        File file = new File(dir,filename);
                        file.delete();
                    }
                    return false;
                }
            });
        }
        
        // The order in which pages are added fixes the indexes used everywhere else: 0 for
        // pictures and 1 for videos, matching pageLoaded, selectPage and the edit button branch.
        pages = new ArrayList<View>();

        // 添加页面
        picPage = new BoxPagePic(getApplicationContext());
        videoPage = new BoxPageVideo(getApplicationContext());
        pages.add(picPage);
        pages.add(videoPage);

        // 页面标题
        int[] titles = new int[] { R.string.choicefile_page_title_picture, R.string.choicefile_page_title_video, };
        int[] icons = new int[] { R.drawable.choice_picture, R.drawable.choice_video 	, };
        int[] icons2 = new int[] { R.drawable.choice_picture_2, R.drawable.choice_video_2, };
        // Tapping a tab moves the pager. That change then reaches onPageSelected, which highlights
        // the tab and loads the page.
        pageTitle.setData(new OnSelectListener() {
            @Override
            public void onSelect(int currentItem) {
                super.onSelect(currentItem);
                setCurrentPage(currentItem);
            }
        }, titles, icons, icons2);

        // Appdapter
        viewPager.setAdapter(new ChoicePagerAdapter(pages));
        // A limit of 2 keeps both page views attached, so the loaded lists survive swiping.
        viewPager.setOffscreenPageLimit(2);
        // 设置内容改变事件
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // 状态更新
                onStateChanged(page);
                // 加载页面
                selectPage(page);
            }
        });
        // 开始页面
        startPages();
    }

    /**
     * Highlights the first tab at once, while the data load waits for the ad flow to finish.
     */
    private void startPages() {
        // 初始化状态
        onStateChanged(0);
        // 加载数据
        loadBoxData();
    }

    private void loadBoxData() {
        // 开始加载
        loading = true;
        // While loading is true, onStop returns early, so leaving the app during the ad does not
        // close the activity. The pager is already at 0, so setCurrentPage(0) fires no
        // page-selected callback, and selectPage(0) is called directly to start the first load.
        AdManager.getInstance().start(this, 2, new AdManager.AdCallback() {

            @Override
            public void onFinished() {
                loading = false;
                // 默认选择页面
                setCurrentPage(0);
                selectPage(0);
            }
        });
    }

    @Override
    public void onConfirm() {
        // Unregisters first so the finishing activity no longer receives bus events.
        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
        
    }

    public void onStateChanged(int state) {
        pageTitle.selectItem(state);
    }

    @Override
    public void onEvent(int id, int param1, int param2, Object data) {
        switch (id) {
        // 108 is the close signal, which this class also posts from onStop so that other listeners
        // close as well.
        case 108:
            EventBus.getInstance().unregister(this);
            ActivityUtil.finishActivity(this);
            break;
        default:
            break;
        }
    }

    @Override
    protected void initViews() {
        // The layout must be set before setupViews finds its views, and setupViews must run before
        // initPages, which uses pageTitle and viewPager.
        setContentView(R.layout.aty_box);
        setupViews();
        initPages();
    }

    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    public void setEditVisibility(int visible) {
        editButton.setVisibility(visible);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 增加图片
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                picPage.addItems();
            }
            // 增加视频
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                videoPage.addItems();
            }
            // 图片管理
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // The "list" extra carries the dataId values that the manage screen removed.
                ArrayList<String> destroys = data.getStringArrayListExtra("list");
                picPage.removeItems(destroys);
            }
            // 视频管理
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> destroys = data.getStringArrayListExtra("list");
              
                videoPage.removeItems(destroys);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        onConfirm();
    }

    @Override  
    protected void onStop() {  
        super.onStop();  
        
        // Skipped during the ad and first-load step started by loadBoxData.
        if (loading) {
            return;
        }
        
        // If the app has gone to the background, it unregisters before posting 108, so this
        // instance does not handle its own event, and it finishes.
        if(!ForegroundChecker.isAppForeground(getApplicationContext(),getPackageName())){
            EventBus.getInstance().unregister(this);
            ActivityUtil.finishActivity(this);
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }
}
