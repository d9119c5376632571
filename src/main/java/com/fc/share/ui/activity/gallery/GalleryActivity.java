/*
 * Shows a full-screen, swipeable image gallery that opens at the index passed in the launching
 * Intent and keeps the pager, title bar and thumbnail strip in step through the shared
 * currentIndex. The "from" extra picks the mode. In "box" mode, titles come from a parallel name
 * list. In "choicePic" mode, a check button edits a copy of a boolean array, which is returned on
 * back only if it differs from the original. In any other mode, titles come from the file name of
 * each URL. The activity registers on the EventBus, finishes itself on event 108, and in box mode
 * finishes and posts 108 itself when the app goes to the background.
 */
package com.fc.share.ui.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

public class GalleryActivity extends Activity implements EventListener {

    private CustomViewPager viewPager;
    private RelativeLayout titleBar;
    private ImageView backButton;
    private ImageView checkButton;
    private TextView titleText;
    private GalleryPagerAdapter adapter;
    /**
     * Index of the page now shown; the page listener updates it and the check button reads it, so
     * toggles always apply to the visible image.
     */
    public int currentIndex;
    private ArrayList<String> imageUrls;
    private ArrayList<String> imageNames;
    private String from;
    private ThumbListView thumbList;
    /**
     * Working copy that the check button edits; it exists only in "choicePic" mode.
     */
    private boolean[] checked;
    /**
     * Array as received from the Intent, kept unchanged so onBackPressed can detect edits.
     */
    private boolean[] originalChecked;

    private void initViews() {
        EventBus.getInstance().register(this);
        titleBar = (RelativeLayout) findViewById(R.id.title_bg);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        backButton = (ImageView) findViewById(R.id.title_back);
        checkButton = (ImageView) findViewById(R.id.title_check);
        titleText = (TextView) findViewById(R.id.title_text);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        currentIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        imageNames = getIntent().getStringArrayListExtra("nameArray");
        from = getIntent().getStringExtra("from");
        // The array is copied element by element so that toggling changes only checked, never the
        // array it is compared against.
        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            originalChecked = getIntent().getBooleanArrayExtra("checkArray");
            checked = new boolean[originalChecked.length];
            for (int index = 0; index < originalChecked.length; index++) {
                checked[index] = originalChecked[index];
            }
            checkButton.setVisibility(View.VISIBLE);
        } else {
            checkButton.setVisibility(View.INVISIBLE);
        }
        thumbList = (ThumbListView) findViewById(R.id.tl);
        adapter = new GalleryPagerAdapter(this, imageUrls, from);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With image_index 3, setCurrentItem(3) below selects page 3 while currentIndex is
                // already 3, so this guard skips it; that is why the initial title and check icon
                // are set directly after setup.
                if (currentIndex != position) {
                    currentIndex = position;
                    thumbList.selectItem(currentIndex);
                    if (!TextUtils.isEmpty(from) && from.equals("box")) {
                        titleText.setText(imageNames.get(currentIndex));
                    } else {
                        titleText.setText(ShareUtil.getFileName(imageUrls.get(currentIndex)));
                    }
                    if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
                        if (checked[currentIndex]) {
                            checkButton.setImageResource(R.drawable.select_2);
                        } else {
                            checkButton.setImageResource(R.drawable.select_1);
                        }
                    }
                }
            }
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(ShareUtil.dpToPx(getApplicationContext(), 15));
        viewPager.setCurrentItem(currentIndex);
        thumbList.setData(this, imageUrls, currentIndex, from);
        if (!TextUtils.isEmpty(from) && from.equals("box")) {
            titleText.setText(imageNames.get(currentIndex));
        } else {
            titleText.setText(ShareUtil.getFileName(imageUrls.get(currentIndex)));
        }
        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checked[currentIndex]) {
                        checked[currentIndex] = false;
                        checkButton.setImageResource(R.drawable.select_1);
                    } else {
                        checked[currentIndex] = true;
                        checkButton.setImageResource(R.drawable.select_2);
                    }
                }
            });
            if (checked[currentIndex]) {
                checkButton.setImageResource(R.drawable.select_2);
            } else {
                checkButton.setImageResource(R.drawable.select_1);
            }
        }
    }

    /**
     * Both bars take the value derived from the title bar alone, so they stay in step even if the
     * strip was changed elsewhere.
     */
    public void toggleBars() {
        int visible = titleBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        titleBar.setVisibility(visible);
        thumbList.setVisibility(visible);
    }

    /**
     * Jumps without animation; the page listener then updates currentIndex, the title and the
     * check icon.
     */
    public void jumpToPage(int position) {
        viewPager.setCurrentItem(position, false);
    }

    @Override
    public void onEvent(int i, int i2, int i3, Object o) {
        // Only code 108 is handled; every other event is ignored.
        if (108 == i) {
            EventBus.getInstance().unregister(this);
            ActivityUtil.finishActivity(this);
        }
    }

    @Override
    public void onBackPressed() {
        // If the array arrived as {true,false} and the user toggles index 1 twice, it is equal
        // again and the result is RESULT_CANCELED; in other modes no result is set.
        if (!TextUtils.isEmpty(from) && from.equals("choicePic")) {
            boolean isChange = false;
            for (int index = 0; index < checked.length; index++) {
                if (checked[index] != originalChecked[index]) {
                    isChange = true;
                }
            }
            if (isChange) {
                Intent intent = new Intent();
                intent.putExtra("checkArray", checked);
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_gallery);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Box pictures are closed and event 108 is posted once the app leaves the foreground
        if (!TextUtils.isEmpty(from) && from.equals("box") && !ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
            EventBus.getInstance().unregister(this);
            ActivityUtil.finishActivity(this);
            // The event is posted after this activity unregisters, so it does not receive its own
            // 108.
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }
}
