/*
 * Shows help as a web page in a WebView with JavaScript and DOM storage on, and a JsObject bridge
 * exposed under the name FeiNiaoKC. loadHelpPage chooses between a downloaded help directory under
 * the app's files directory and the bundled asset copy, based on the helpVer setting. Back and
 * onConfirm close the screen through ActivityUtil.finishActivity.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.feiniaokc.fc.R;

import java.io.File;

/**
 * 使用帮助
 *
 */
public class HelpActivity extends BaseActivity implements OnConfirmListener {
    private ViewTitle titleView;
    private WebView webView;

    private Handler handler;

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_help);
        bindViews();
        loadHelpPage();
    }

    private void bindViews() {
        titleView = findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.main_navigation_help);

        webView = findViewById(R.id.webView);
        handler = new Handler();
    }

    private void loadHelpPage() {
        webView.requestFocus();
        // JavaScript must be on for page scripts to reach the FeiNiaoKC bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        // Wide viewport with overview mode makes a page laid out for a wider screen load zoomed
        // out to the view width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every clicked link itself instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        webView.addJavascriptInterface(new JsObject(), "FeiNiaoKC");

        // A stored helpVer above 1.0 selects a page downloaded under the files directory; any
        // other value loads the bundled asset page.
        String helpVer = SettingsStore.getInstance().getString("helpVer", "");
        if (!TextUtils.isEmpty(helpVer)) {
            try {
                // For example, "1.2" parses to 1.2 and loads files/help_1.2/help.html if that
                // directory exists, else the asset; "1.0" is not above 1.0 and falls through to
                // the asset; "abc" throws and is caught.
                float ver = Float.valueOf(helpVer);
                if (ver > 1.0f) {
                    // The directory name reuses the raw stored string, so "1.20" and "1.2" name
                    // different folders even though they parse to the same value.
                    String htmlPath = getFilesDir().getPath() + "/help_" + helpVer;
                    File htmlFile = new File(htmlPath);
                    if (htmlFile.exists()) {
                        Logger.logError("tag", "load help html from app,path-->" + htmlPath);
                        webView.loadUrl("file:///" + htmlPath + "/help.html");
                    } else {
                        Logger.logError("tag", "load help html from asset");
                        webView.loadUrl("file:///android_asset/help/help.html");
                    }
                    // The return skips the asset load below, which would otherwise replace the
                    // page just chosen.
                    return;
                }
            } catch (Exception e) {
                // an unparsable version falls back to the bundled page below
            }
        }
        Logger.logError("tag", "load help html from asset");
        webView.loadUrl("file:///android_asset/help/help.html");

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    class JsObject {
        // Exposed to page scripts as FeiNiaoKC; currently does nothing.
        @JavascriptInterface
        public void onlineService(String message) {
        }
    }
}
