package com.fc.share.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.feiniaokc.fc.R;

public class NumKeyboard {
    private BaseActivity activity;
    private ActionCallback listener;
    private RelativeLayout container;
    private TextView[] numViews;
    private ImageView backButton;
    private int[] numIds = {
            R.id.num_0,
            R.id.num_1,
            R.id.num_2,
            R.id.num_3,
            R.id.num_4,
            R.id.num_5,
            R.id.num_6,
            R.id.num_7,
            R.id.num_8,
            R.id.num_9
    };


    public NumKeyboard(BaseActivity activity, ActionCallback listener) {
        this.activity = activity;
        this.listener = listener;
        initView();

    }

    private void initView() {
        View view = View.inflate(activity, R.layout.view_num_keyboard, null);
        container = (RelativeLayout) view.findViewById(R.id.rl);
        container.setVisibility(View.GONE);

        backButton = (ImageView) view.findViewById(R.id.num_back);
        numViews = new TextView[10];
        for (int i = 0; i < 10; i++) {
            numViews[i] = (TextView) view.findViewById(numIds[i]);
            numViews[i].setTag("" + i);
            numViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionString(v.getTag().toString());
                }
            });
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction();
            }
        });


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(view, lp);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    public void hide() {

        container.setVisibility(View.GONE);
    }
}
