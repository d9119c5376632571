/*
 * Shows either the user agreement or the privacy policy as text read from a bundled asset. The
 * choice comes from the intent's "type" extra: 1, the default, picks the agreement and any other
 * value the policy. initViews reads the type before findViews so the title matches, then
 * loadContent reads the asset on a worker thread and posts the text to a main-looper handler. For
 * type 2 the two fixed web addresses in the text become tappable spans that open them in a viewer
 * app.
 */
package com.fc.share.ui.activity.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.feiniaokc.fc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserProtocolActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleView;
    private TextView contentView;
    private Handler handler;

    /**
     * 1 shows the agreement; any other value shows the policy, and only 2 adds the links.
     */
    private int type;

    /**
     * linkIndex holds two start/end pairs, [0,1] for the first address and [2,3] for the second,
     * with exclusive ends. LinkMovementMethod is needed, or the spans never receive taps.
     */
    private void setClickableLinks(TextView view, String txt, int[] linkIndex) {
        SpannableString spannable = new SpannableString(txt);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the first address with whatever app handles ACTION_VIEW.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String url = "https://www.umeng.com/page/policy";
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Links are drawn in a fixed blue with no underline.
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#006CFF"));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String url = "https://e.qq.com/dev/help_detail.html?cid=2005&pid=5983";
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#006CFF"));
            }
        };
        spannable.setSpan(clickableSpan1, linkIndex[0], linkIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickableSpan2, linkIndex[2], linkIndex[3], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void findViews() {
        titleView = findViewById(R.id.viewTitle);
        String title = "用户协议";
        if (type != 1) {
            title = "隐私政策";
        }
        titleView.setTitleText(this, title);
        contentView = findViewById(R.id.textView);
        handler = new Handler(getMainLooper());
    }

    private void loadContent() {
        new Thread() {

            private void showContent(String content) {
                // Both addresses must appear in the text, because indexOf returns -1 when one is
                // missing. Example: the first address, 33 characters long, found at 100 gives the
                // span 100 to 133.
                if (type == 2) {
                    final int  count = content.length();
                    int index1 = content.indexOf("https://www.umeng.com/page/policy");
                    int index2 = index1 + "https://www.umeng.com/page/policy".length();
                    int index3 = content.indexOf("https://e.qq.com/dev/help_detail.html?cid=2005&pid=5983");
                    int index4 = index3 + ("https://e.qq.com/dev/help_detail.html?cid=2005&pid=5983").length();
                    int[] indexArr = {index1,index2,index3, index4};

                    setClickableLinks(contentView, content, indexArr);
                } else
                    contentView.setText(content);
            }

            @Override
            public void run() {
                super.run();

                String value = "";
                if (type == 1) {
                    value = readAssetText(getApplicationContext(), "fnck_userprotocol.txt");
                } else {
                    value = readAssetText(getApplicationContext(), "fnck_privacy.txt");
                }
                // A final copy, so the lambda can capture it.
                String finalValue = value;

                // Views are touched only through the main-looper handler, because this code runs
                // on the worker thread.
                handler.post(()->{
                    showContent(finalValue);
                });
            }
        }.start();
    }

    /**
     * Reads the asset line by line and appends a newline after each line, including the last. On
     * IOException it returns whatever was read so far, possibly empty, so the screen shows blank
     * or partial text instead of failing.
     */
    public String readAssetText(Context context, String fileName) {
        StringBuilder json = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
            String str = "";
            while (null != (str = br.readLine())) {
                json.append(str).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_protocol);
        // type must be set before findViews, which picks the title from it.
        type = getIntent().getIntExtra("type", 1);
        findViews();
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through onConfirm.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
