/*
 * Shows a titled screen from the aty_hb layout with no further behaviour; initViews sets the
 * layout and then binds the title, and both Back and onConfirm close it through
 * ActivityUtil.finishActivity.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Bundle;
import android.view.KeyEvent;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.feiniaokc.fc.R;

/**
 * 我的红包
 *
 */
public class HbActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleView;

    @Override
    protected void initViews() {
        // setContentView must come before bindViews, because the title view is looked up in this
        // layout.
        setContentView(R.layout.aty_hb);
        bindViews();
    }

    private void bindViews() {
        titleView = findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.main_navigation_box);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through onConfirm, so closing this screen always goes
        // through ActivityUtil.finishActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }
}
