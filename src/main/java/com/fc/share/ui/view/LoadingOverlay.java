package com.fc.share.ui.view;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.share.base.BaseActivity;
import com.feiniaokc.fc.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingOverlay {
    private BaseActivity activity;

    private ImageView animImage;
    private Timer animTimer;
    private Handler frameHandler;

    private int frameIndex;
    private int[] frameResIds;
    private boolean added;
    private boolean intercepting;

    public LoadingOverlay(BaseActivity activity) {
        this.activity = activity;
        initHandler();
        frameResIds = new int[]{
                R.drawable.loading_pro_1,
                R.drawable.loading_pro_2,
                R.drawable.loading_pro_3,
                R.drawable.loading_pro_4,
                R.drawable.loading_pro_5,
                R.drawable.loading_pro_6,
                R.drawable.loading_pro_7,
                R.drawable.loading_pro_8,
                R.drawable.loading_pro_9,
                R.drawable.loading_pro_10,
                R.drawable.loading_pro_11,
                R.drawable.loading_pro_12,
        };
    }

    private void initHandler() {
        frameHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (animImage != null) {
                    animImage.setBackgroundResource(frameResIds[msg.what]);
                }
            }
        };
    }

    private void inflateView() {
        View inflated = LayoutInflater.from(activity).inflate(R.layout.view_loading, null);
        animImage = (ImageView) inflated.findViewById(R.id.anim);

        RelativeLayout focuse = (RelativeLayout) inflated.findViewById(R.id.focuse);
        focuse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (intercepting) {
                    return true;
                }
                return false;
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(inflated, lp);
        added = true;
    }

    public void show() {
        if (!added) {
            inflateView();
        }
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
        animTimer = new Timer();
        animTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                frameHandler.sendEmptyMessage(frameIndex);
                frameIndex++;
                if (frameIndex > frameResIds.length - 1) {
                    frameIndex = 0;
                }
            }
        }, 0, 100);
        animImage.setVisibility(View.VISIBLE);
        intercepting = true;
    }

    public void hide() {
        intercepting = false;
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
        if (animImage != null) {
            animImage.setVisibility(View.INVISIBLE);
        }
    }
}
