package com.fc.share.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.share.base.BaseActivity;
import com.feiniaokc.fc.R;

public class WebLoadingView {
    private BaseActivity activity;
    private RelativeLayout container;
    private ImageView animImage;

    private RotateAnimation rotateAnim;
    private boolean inflated;
    private boolean touchBlocked;
    private boolean cancelable;
    private boolean animating;


    public WebLoadingView(BaseActivity activity) {
        this.activity = activity;
    }

    private void inflateView() {
        View inflate = View.inflate(activity, R.layout.view_circle_loading, null);
        animImage = (ImageView) inflate.findViewById(R.id.webAnim);
        container = (RelativeLayout) inflate.findViewById(R.id.webCallRL);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchBlocked) {
                    return true;
                }
                return false;
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(inflate, lp);
        inflated = true;
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.web_js_call_circle);

    }
    public void hide() {
        touchBlocked = false;
        cancelable = false;

        if(animating) {
            animating = false;
            if (animImage != null) {
                animImage.clearAnimation();
            }
        }

        if(container != null) {
            container.setVisibility(View.INVISIBLE);
        }
    }

    public void show(boolean block, boolean cancelable) {
        if (!inflated) {
            inflateView();
        }
        this.touchBlocked = block;
        this.cancelable = cancelable;

        container.setVisibility(View.VISIBLE);
        if (!animating) {
            animating = true;
            animImage.startAnimation(rotateAnim);
        }
    }
}
