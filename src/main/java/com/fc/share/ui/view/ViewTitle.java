/*
 * Title bar with a back image and a text. Tapping back calls the OnConfirmListener given to
 * setTitleRes or setTitleText, and does nothing when that listener is null.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

public class ViewTitle extends RelativeLayout {

    private BackClickListener backClickListener;
    private OnConfirmListener listener;
    private ImageView backView;
    private TextView titleText;

    public ViewTitle(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.aty_title, this);
        initViews();
    }

    private void initViews() {
        backClickListener = new BackClickListener();
        backView = (ImageView) findViewById(R.id.title_back);
        titleText = (TextView) findViewById(R.id.title_text);
        backView.setOnClickListener(backClickListener);
    }

    /**
     * A null listener also hides the back image; nothing in this class shows it again once hidden.
     */
    public void setTitleRes(OnConfirmListener listener, int resId) {
        this.listener = listener;
        titleText.setText(resId);
        if (this.listener == null) {
            backView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Unlike setTitleRes, a null listener leaves the back image visible, though tapping it then
     * does nothing.
     */
    public void setTitleText(OnConfirmListener listener, String title) {
        this.listener = listener;
        titleText.setText(title);
    }

    public void setBackBgSelector(int resId) {
        backView.setBackgroundResource(resId);
    }

    public void setBackMiss() {
        backView.setVisibility(INVISIBLE);
    }

    class BackClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onConfirm();
            }
        }

    }
}
