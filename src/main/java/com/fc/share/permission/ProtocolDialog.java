/*
 * Gates app use on agreement to the user agreement and privacy policy: show() checks a stored flag
 * and either calls the AgreeListener at once or shows a blocking dialog. Agreeing stores the flag
 * and notifies the listener; refusing finishes the activity and kills the process.
 * setClickableText() turns two character ranges of the dialog text into links to
 * UserProtocolActivity, and a scroll listener fades a mask image as the user scrolls through the
 * content.
 */
package com.fc.share.permission;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.ProtocolConfig;
import com.fc.share.ui.activity.navigation.UserProtocolActivity;
import com.fc.share.ui.view.MyScrollView;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.feiniaokc.fc.R;

public class ProtocolDialog {
    /**
     * Content height minus visible scroll height, set 500 ms after the dialog is shown; it stays 0
     * before that, which leaves the mask untouched.
     */
    private int scrollRange;
    private boolean forceShow;
    private BaseActivity activity;
    private AgreeListener listener;
    /**
     * handler
     */
    private Handler handler;

    public ProtocolDialog(BaseActivity activity, AgreeListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * indexs holds two [start, end) pairs: the first becomes the agreement link (type 1), the
     * second the privacy link (type 2); all four offsets must lie within content.
     */
    public static void setClickableText(final Activity activity, TextView tv, String content, int indexs[]) {
        SpannableString spanString = new SpannableString(content);
        ClickableSpan agreemt = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                ActivityUtil.startActivity(activity, UserProtocolActivity.class, bundle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#006CFF"));
            }
        };
         ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                ActivityUtil.startActivity(activity, UserProtocolActivity.class, bundle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#006CFF"));
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the links from growing when text is inserted at their
        // edges.
        spanString.setSpan(agreemt, indexs[0], indexs[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(privacy, indexs[2], indexs[3], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanString);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 未同意协议时弹出协议对话框，否则直接回调
     */
    public void show(boolean forceShow) {
        // The flag is only recorded in a field; both listener calls below pass false.
        this.forceShow = forceShow;
        // A missing key reads as the false default, so the dialog shows until agreement has been
        // stored.
        boolean flag = SettingsStore.getInstance().getBoolean(ProtocolConfig.protocolKey, false);
        String str = "false";
        if (flag) {
            str = "true";
        }
        Log.e("tag", "flag:" + str);
        if (!flag) {
            final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int dialogWidth = (int) (screenWidth * 0.7);
            //引入自定义的布局
            dialog.setContentView(R.layout.dialog_protocol);
            TextView labelTextView=(TextView)dialog.findViewById(R.id.label);
            TextView contentTextView=(TextView)dialog.findViewById(R.id.protocol);
            // Offsets 8 to 12 and 13 to 17 cover the four-character names of the user agreement
            // and privacy policy in this sentence; changing the text means recomputing them.
            setClickableText(activity, contentTextView, "请充分阅读并理解用户协议和隐私政策；", new int[]{8, 12, 13, 17});

            TextView explanationTV =(TextView)dialog.findViewById(R.id.explanation);
            // From API 29 the phone-ID row is hidden, matching PermissionManager not requiring
            // phone state there.
            if (Build.VERSION.SDK_INT >= 29) {
                LinearLayout imeiLL=(LinearLayout) dialog.findViewById(R.id.imeiLL);
                imeiLL.setVisibility(View.GONE);
            }
            explanationTV.setText(R.string.permission_1);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            //将自定义布局的宽度,覆盖默认的宽度,当布局中的宽度是实际需要宽度时,不需要下面的三行代码设置宽度
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = dialogWidth;
            dialog.getWindow().setAttributes(lp);
            final float alpha = 1.0f;
            LinearLayout tipll=(LinearLayout)dialog.findViewById(R.id.tipLL);
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            tipll.setVisibility(View.INVISIBLE);
            TextView agreeTV = (TextView) dialog.findViewById(R.id.agreeTV);
            agreeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored before the listener runs, so a later show() goes straight to the
                    // callback.
                    SettingsStore.getInstance().putBoolean(ProtocolConfig.protocolKey, true);
                    dialog.cancel();
                    if (listener != null) {
                        listener.onAgreed(false);
                    }
                }
            });
            TextView notAgreeTV = (TextView) dialog.findViewById(R.id.notagreeTV);
            notAgreeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    activity.finish();
                    // finish() alone would leave the process alive; killProcess ends it at once,
                    // so nothing continues without agreement.
                    Process.killProcess(Process.myPid());
                }
            });
            final MyScrollView scrollView = (MyScrollView) dialog.findViewById(R.id.scrollView);
            final LinearLayout sv_root = (LinearLayout) dialog.findViewById(R.id.svRoot);
            final ImageView maskIV = (ImageView) dialog.findViewById(R.id.mask);
            scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    // E.g. scrollRange 400 and scrollY 100 give alpha 1 − 0.25 = 0.75, and at the
                    // bottom the mask becomes fully transparent. A range of 0 or less, as when the
                    // content fits, leaves the mask opaque.
                    if (scrollRange > 0) {
                        float hidePercent = scrollY * 1.0f / scrollRange;
                        float tempAlpha = alpha - hidePercent;
                        maskIV.setAlpha(tempAlpha);
                    }
                }
            });
            dialog.show();
            // Delayed so the dialog's views have been laid out and report measured heights; runs
            // on the main looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scrollHeight = scrollView.getHeight();
                    int sv_rootHeight = sv_root.getMeasuredHeight();
                    scrollRange = sv_rootHeight - scrollHeight;
                    Logger.logError("tag", "MyScrollView height:" + scrollView.getHeight() + ",content heith:" + sv_root.getMeasuredHeight());
                }
            }, 500);

        } else {// 已经同意协议
            if (listener != null) {
                listener.onAgreed(false);
            }
        }
    }

    /**
     * Receives false from every shown call, whether or not the dialog appeared.
     */
    public interface AgreeListener {
        void onAgreed(boolean forceShow);
    }
}
