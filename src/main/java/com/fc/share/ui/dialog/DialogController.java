/*
 * Builds and drives the app's modal dialogs, one BackKeyDialog at a time. show(type, callback)
 * picks a layout from the numeric type, creates the dialog and wires its buttons. The setters and
 * show* presets then fill in title, content, buttons and lists by looking views up on that dialog,
 * and showDialog finally displays it. The dialog, callback and click handler are fields replaced
 * on every show call, so the view setters act on the most recently created dialog and do nothing
 * before the first one. Type 7 runs a timer-driven two-frame picture animation that can report a
 * stalled upgrade through an injected Handler, and list dialogs size their ListView from
 * AppState.screenHeight.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareRecord;
import com.fc.share.ui.model.ShareTarget;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DialogController {

    /**
     * Serves as the dialog's context, as the source of resources and colors, and as the finishing
     * check before showing or animating.
     */
    private BaseActivity activity;
    /**
     * The current dialog, null until the first show call and replaced by each later one; almost
     * every method checks it before touching views.
     */
    private BackKeyDialog dialog;
    /**
     * Recreated in each show call around the callback, then attached to whichever buttons the
     * chosen layout has.
     */
    private DialogClickHandler clickListener;
    /**
     * Callback from the last show call; list adapters receive it, and showDialog hands it to the
     * dialog as its action listener.
     */
    private DialogCallback listener;


    /**
     * The three adapters outlive the dialog that created them, so selections and list refreshes
     * can be read back later through the getters and updateListDialog.
     */
    private FriendChoiceAdapter fileAdapter;
    private ManageFileAdapter contactAdapter;
    private StorePathAdapter storePathAdapter;


    /**
     * Row capacity computed by showListDialog and reused by updateListDialog; while it is still 0,
     * any positive row count pins the list height.
     */
    private int maxRows = 0;

    /**
     * Drawable ids cycled by the type-7 animation, set in layoutForType.
     */
    private int[] frameIds;
    /**
     * Index into frameIds of the frame currently shown.
     */
    private int frameIndex;
    /**
     * Number of timer ticks since the type-7 animation started; drives the stall check.
     */
    private int tickCount;

    /**
     * Created with no explicit looper, so it runs on the thread that constructs the controller;
     * the Timer thread only posts frame indexes here, so the view change happens on that thread.
     */
    private Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the index chosen by the timer, always within frameIds.
            int resId = frameIds[msg.what];
            ImageView iv = (ImageView) dialog.findViewById(R.id.dialog_picc);
            // The lookup yields null when the current layout has no dialog_picc view, so the frame
            // is skipped.
            if (iv != null)
                iv.setBackgroundResource(resId);
        }
    };

    public DialogController(BaseActivity activity) {
        this.activity = activity;
        // Caches the application Resources for the string and color lookups in the presets.
        resolver=activity.getApplicationContext().getResources();
    }

    /**
     * TextView在不指定最大长度的情况下实现折行，解决
     * 在对话框中使用尾部截断效果无法换行问题
     */
    private String wrapText(TextView tv) {
        String text = tv.getText().toString();
        Paint tp = tv.getPaint();
        StringBuilder sb = new StringBuilder();
        // Usable width is the view width minus horizontal padding; before layout getWidth is 0,
        // which is why this runs from the layout listener.
        float width = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
        // Carriage returns are dropped and each paragraph is measured on its own, so existing line
        // breaks are kept.
        String[] array = text.replaceAll("\r", "").split("\n");
        for (String str : array) {
            // A paragraph that fits is copied unchanged.
            if (tp.measureText(str) <= width) {
                sb.append(str);
            } else {
                // temp accumulates the width of the line being built, one character at a time. For
                // example, with a width of 100 and characters 30 wide, three fit (90), the fourth
                // brings temp to 120, a break is inserted, and that fourth character starts the
                // next line.
                float temp = 0.0f;
                for (int i = 0; i != str.length(); i++) {
                    char c = str.charAt(i);
                    temp += tp.measureText(String.valueOf(c));
                    if (temp <= width) {
                        sb.append(c);
                    } else {
                        sb.append("\n");
                        // Stepping i back makes the loop measure the overflowing character again
                        // at the start of the fresh line instead of dropping it.
                        i--;
                        temp = 0.0f;
                    }
                }
            }
            // Restores the break that the split removed after each paragraph.
            sb.append("\n");
        }
        // The loop always leaves one trailing break; it is removed unless the source text ended in
        // one. For "ab", sb is "ab\n" and the result is "ab".
        if (!text.endsWith("\n"))
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 布局完成后按内容区可用宽度重新折行
     */
    private class ContentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Runs after the dialog has laid out the content view, when its width is known.
         */
        @Override
        public void onGlobalLayout() {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            ViewTreeObserver observer = tv.getViewTreeObserver();
            // Removing itself first makes this run once per setContent; otherwise the setText
            // below would trigger another layout and call it again. This call needs API 16,
            // matching the check in setContent.
            observer.removeOnGlobalLayoutListener(this);
            String text = wrapText(tv);
            // An empty result leaves the text as it was.
            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
            }
        }
    }

    /**
     * The count names a button arrangement rather than a number of views: 1 is the single
     * dialog_btn, 2 is the left and right pair, and 4 is dialog_btn plus dialog_btn_righttop. Any
     * other value binds nothing.
     */
    private void bindButtonListeners(int viewCount) {
        TextView btn;
        switch (viewCount) {
            case 1:
                btn = (TextView) dialog.findViewById(R.id.dialog_btn);
                btn.setOnClickListener(clickListener);
                break;
            case 2:
                TextView btnLeft = (TextView) dialog.findViewById(R.id.dialog_btn_left);
                TextView btnRight = (TextView) dialog.findViewById(R.id.dialog_btn_right);
                btnLeft.setOnClickListener(clickListener);
                btnRight.setOnClickListener(clickListener);
                break;
            case 4:
                btn = (TextView) dialog.findViewById(R.id.dialog_btn);
                btn.setOnClickListener(clickListener);
                btn = (TextView) dialog.findViewById(R.id.dialog_btn_righttop);
                btn.setOnClickListener(clickListener);
                break;
            default:
                break;
        }
    }

    /**
     * Unknown types fall back to dialog_normal, the same layout as type 1.
     */
    private int layoutForType(int type) {
        int layoutid = R.layout.dialog_normal;
        switch (type) {
            case 1:
                layoutid = R.layout.dialog_normal;
                break;
            case 2:
                layoutid = R.layout.dialog_onebtn;
                break;
            case 3:
                layoutid = R.layout.dialog_notitle_onebtn;
                break;
            case 4:
                layoutid = R.layout.dialog_notitle_twobtn;
                break;
            case 7:
                layoutid = R.layout.dialog_pic_nobtn;
                // Type 7 also resets the animation state here, before setupButtons starts the
                // timer, so each new type-7 dialog begins at frame 0 with a zero tick count.
                frameIds = new int[]{R.drawable.update_1, R.drawable.update_2};
                frameIndex = 0;
                tickCount = 0;
                break;
            case 10:
                layoutid = R.layout.dialog_listview_1;
                break;
            case 11:
                layoutid = R.layout.dialog_listview_2;
                break;
            case 12:
                layoutid = R.layout.dialog_manager_file;
                break;
            case 13:
                layoutid = R.layout.dialog_delete_file;
                break;
            case 14:
                layoutid = R.layout.dialog_loading;
                break;
            case 15:
                layoutid = R.layout.dialog_edit_two_btn;
                break;
            case 16:
                layoutid = R.layout.dialog_notitle_txt_pic_onebtn;
                break;
            case 17:
                layoutid = R.layout.dialog_sd_auth;
                break;
            default:
                break;
        }
        return layoutid;
    }

    /**
     * Must run after the dialog exists, since every branch looks views up on it. Types 13 and 14
     * bind no buttons here.
     */
    private void setupButtons(int type) {
        switch (type) {
            case 1:
            case 4:
            case 15:
            case 17:
                bindButtonListeners(2);
                break;
            case 2:
            case 3:
            case 10:
            case 16:
                bindButtonListeners(1);
                break;
            case 7:
                startFrameAnimation();
                break;
            case 11:
                bindButtonListeners(3);
                break;
            case 12:
                bindButtonListeners(4);
                break;
            default:
                break;
        }
    }

    private void startFrameAnimation() {
        // Captured so the task can tell whether a later show call has replaced this dialog.
        final BackKeyDialog owner = dialog;
        final Timer timer = new Timer();
        // The first tick fires at once, then one fires every 300 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer stops itself once a newer dialog replaces this one or the activity is
                // finishing.
                if (dialog != owner || activity.isFinishing()) {
                    timer.cancel();
                    return;
                }
                tickCount++;
                // With two frames the index alternates 1, 0, 1, 0, so the picture flips on every
                // tick.
                frameIndex++;
                if (frameIndex >= frameIds.length)
                    frameIndex = 0;
                frameHandler.sendEmptyMessage(frameIndex);
                // Tick n fires at (n − 1) × 300 ms, so the first tick past 33 is tick 34 at 9.9 s;
                // from then on every tick checks for progress.
                if (tickCount > 33) {//10s之后
                    TextView tips = (TextView) dialog.findViewById(R.id.dialog_content);
                    // Reads the percent string that showUpgradeProgress stores as the tag, so that
                    // method must have run by this point.
                    String progress = tips.getTag().toString();
                    // While the tag still reads "0.0", the upgrade is treated as stalled: the
                    // timer stops and -1 goes to the injected handler. Any other value keeps the
                    // animation running.
                    if (progress.equals("0.0")) {
                        timer.cancel();
                        if (callbackHandler != null)
                            callbackHandler.sendEmptyMessage(-1);
                    }
                }
            }
        }, 0, 300);
    }


    /**
     * Returns null when there is no dialog or when its layout has no dialog_edit view.
     */
    public EditText getEditText() {
        EditText ed = null;
        if (dialog != null) {
            ed = (EditText) dialog.findViewById(R.id.dialog_edit);
        }
        return ed;
    }

    /**
     * The size is turned into a string before it is formatted into the resource text. This preset
     * fills only the single dialog_btn button.
     */
    public void showMemoryNotEnough(int size) {
        setTitleRes(R.string.dialog_title_warm);
        String format = resolver.getString(R.string.dialog_content_memory_not_enough);
        setContent(String.format(format, "" + size));
        setButtonTextRes(R.string.dialog_btn_ok);
    }

    /**
     * Order matters: layoutForType resets the type-7 state, the click handler wraps the new
     * callback, and the buttons are bound only once the dialog exists. Nothing is displayed until
     * showDialog. A running type-7 timer from an earlier dialog stops at its next tick because the
     * dialog field no longer matches its owner.
     */
    public void show(int type, DialogCallback listener) {
        this.listener = listener;
        int layout = layoutForType(type);
        clickListener = new DialogClickHandler(listener);
        dialog = new BackKeyDialog(activity, R.style.FCDialogStyle, layout);
        dialog.setCanceledOnTouchOutside(false);
        setupButtons(type);
    }

    /**
     * Shows percent on the bar and as a label such as "42%" for 42, plus the detail text; the
     * layout must contain the progress, percent and percentDetail views.
     */
    public void updateProgress(int percent, String tips) {
        if (dialog != null) {
            ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
            pb.setProgress(percent);
            TextView tv = (TextView) dialog.findViewById(R.id.percent);
            tv.setText(percent + "%");
            TextView tv_tips = (TextView) dialog.findViewById(R.id.percentDetail);
            tv_tips.setText(tips);
        }
    }


    /**
     * Receives -1 from the type-7 timer when the upgrade shows no progress after about ten
     * seconds; it can be null.
     */
    private Handler callbackHandler;

    public void setCallbackHandler(Handler msgHandler) {
        this.callbackHandler = msgHandler;
    }


    private Resources resolver;

    /**
     * The name is formatted into an HTML resource string. The back key and outside touches do not
     * cancel this dialog, so it needs a layout with left and right buttons.
     */
    public void showSdAuth(String sd_name) {
        String format = resolver.getString(R.string.dialog_content_auth_sd);
        setContentHtml(String.format(format, sd_name));
        setTitle("授权提示");
        setLeftButtonText("忽略");
        setRightButtonText("去授权");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }


    public void updateListDialog(String title, int realRows) {
        if (dialog != null) {
            setTitle(title);
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            // The list height is set again from the new row count, as in showListDialog.
            // contactAdapter must already exist from showListDialog.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) list.getLayoutParams();
            // Same page-height budget as in showListDialog.
            int listSize = AppState.screenHeight - ShareUtil.dpToPx(activity, 240.0F);
            p.height = realRows <= maxRows ? LinearLayout.LayoutParams.WRAP_CONTENT : listSize;
            list.setLayoutParams(p);
            // Asks the adapter to redraw its rows; the data itself is changed outside this method.
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Title and button text are set before the null check; those setters do their own checks.
     */
    public void showListDialog(String title, List<ShareBase> backups) {
        setTitle(title);
        setButtonTextRes(R.string.dialog_btn_yes);
        if (dialog != null) {
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) list.getLayoutParams();
            // The list gets the page height minus 240 dp, and rows are counted at 63 dp each. For
            // example, with screenHeight 1920 px at density 3, listSize = 1920 − 720 = 1200 and
            // maxRows = 1200 / 189 = 6. Seven items then pin the height to 1200 px, while six or
            // fewer use wrap_content.
            int listSize = AppState.screenHeight - ShareUtil.dpToPx(activity, 240.0F);
            // Integer division drops any partial row.
            maxRows = listSize / ShareUtil.dpToPx(activity, 63.0F);
            int unbounded = backups.size();
            p.height = unbounded <= maxRows ? LinearLayout.LayoutParams.WRAP_CONTENT : listSize;
            list.setLayoutParams(p);

            Context ac = activity.getApplicationContext();
            // The adapter gets the application context and the callback, and is kept for
            // updateListDialog.
            contactAdapter = new ManageFileAdapter(ac, backups, listener);
            list.setAdapter(contactAdapter);
        }
    }

    /**
     * Unlike most presets, this one can be dismissed by the back key or an outside touch.
     */
    public void showSendFileList(List<ShareTarget> backups) {
        setTitleRes(R.string.dialog_title_sendFileToFriend);
        setButtonTextRes(R.string.dialog_btn_sendFile);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if (dialog != null) {
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            Context c = activity.getApplicationContext();
            // Kept so getSelectedItems can read the choices after the user confirms.
            fileAdapter = new FriendChoiceAdapter(c, backups);
            list.setAdapter(fileAdapter);
        }
    }

    public void showExitGroup(boolean creator) {
        // The creator flag picks between the two text variants.
        int textId = creator ? R.string.dialog_content_exitGroup2 : R.string.dialog_content_exitGroup1;
        setContentTextRes(textId);
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_yes);
    }

    public void showStringList(String[] options) {
        if (dialog != null) {
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            Context c = activity.getApplicationContext();
            // This adapter is not kept; taps reach the caller through the callback given to it.
            OptionListAdapter listAdapter = new OptionListAdapter(c, options, listener);
            list.setAdapter(listAdapter);
        }
    }

    /**
     * Returns an empty string when no dialog exists.
     */
    public String getInputText() {
        String input = "";
        if (dialog != null) {
            EditText ed = (EditText) dialog.findViewById(R.id.dialog_edit);
            input = ed.getText().toString();
        }
        return input;
    }

    public void setContentGravity(int gravity) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setGravity(gravity);
        }
    }

    /**
     * The back key cancels this dialog but an outside touch does not; the left button is grayed.
     */
    public void showConfirm(String message) {
        setContent(message);
        setRightButtonTextRes(R.string.dialog_btn_yes);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setLeftButtonTextColor(resolver.getColor(R.color.gray));
    }

    public void showStorePathList(List<ShareRecord> spaces) {
        setTitleRes(R.string.dialog_title_storePath);
        setButtonTextRes(R.string.dialog_btn_confirm);
        if (dialog != null) {
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            Context c = activity.getApplicationContext();
            // Kept so getSelectedStorePath can return the chosen entry.
            storePathAdapter = new StorePathAdapter(c, spaces);
            list.setAdapter(storePathAdapter);
        }
    }

    public void showChoiceList(boolean isPhoneContact) {
        if (dialog != null) {
            ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
            Context c = activity.getApplicationContext();
            // The flag and the callback are passed straight to the adapter.
            RecordOperationAdapter listAdapter = new RecordOperationAdapter(c, isPhoneContact, listener);
            list.setAdapter(listAdapter);
        }
    }

    public void showVerifyFingerprint() {
        setContentTextRes(R.string.box_set_verify_already_finger);
        setButtonTextRes(R.string.dialog_btn_cancel);
        // Gives the single button its bottom background and purple text; the back key still
        // cancels.
        setButtonBackground(R.drawable.view_dialog_bottom_btn);
        setButtonTextColor(resolver.getColor(R.color.purple_bg));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setRightButtonBackground(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            tv.setBackgroundResource(resId);
        }
    }

    public void showForceLeave(String name) {
        String format = resolver.getString(R.string.dialog_content_forceLeave);
        // Uses the HTML path, so markup in the resource renders but the text is not re-wrapped.
        setContentHtml(String.format(format, name));
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_yes);
    }

    /**
     * Each of these setters forwards to the current dialog and does nothing before show.
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void showFreeUpdate() {
        setTitleRes(R.string.dialog_title_free_update);
        setContentTextRes(R.string.dialog_content_free_update);
        setRightButtonTextRes(R.string.dialog_btn_immediately_update);
        setLeftButtonTextRes(R.string.dialog_btn_later_update);
    }

    public void setButtonBackground(int bgResId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn);
            tv.setBackgroundResource(bgResId);
        }
    }

    public void showJoinGroup(String name) {
        String text = resolver.getString(R.string.dialog_content_joinGroup);
        // Uses setContent, so the formatted name is re-wrapped by width after layout.
        setContent(String.format(text, name));
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_yes);
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    /**
     * Restyles the single button with a white label on its one-button background before setting
     * its text.
     */
    public void showSimulatorWarning() {
        setTitleRes(R.string.dialog_title_warm);
        setContentTextRes(R.string.dialog_content_is_simulator);
        setButtonBackground(R.drawable.view_dialog_btn_one_selector);
        setButtonTextColor(Color.WHITE);
        setButtonTextRes(R.string.dialog_btn_yes);
        setContentGravity(Gravity.CENTER);
    }

    public void setLeftButtonTextColor(int color) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            tv.setTextColor(color);
        }
    }


    public void setTitle(String text) {
        if (dialog != null) {
            TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
            title.setText(text);
            // Calling setTitle on a type without a title makes the title view visible.
            title.setVisibility(View.VISIBLE); // a type without a title shows one that is given
        }
    }

    public void showLoginRestricted() {
        // The back key and outside touches do not cancel this dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_login_restricted);
        setContentTextRes(R.string.dialog_content_login_restricted);
        setButtonTextRes(R.string.dialog_btn_i_konw);
    }


    public void setRightButtonTextColor(int color){
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            tv.setTextColor(color);
        }
    }

    /**
     * Stores the raw percent string as the content view's tag, where the type-7 timer reads it;
     * "0.0" counts as no progress yet. For "12.5", the text ends in "12.5%".
     */
    public void showUpgradeProgress(String percent) {
        String text = "正在升级，请稍后...";
        text += percent + "%";
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setTag(percent);
            tv.setText(text);
        }
    }

    public void showForceUpdate() {
        // Not cancelable by back key or outside touch; the content becomes scrollable with a
        // capped height.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_forceupdate);
        setButtonTextRes(R.string.dialog_btn_update);
        setButtonTextColor(activity.getResources().getColor(R.color.white));
        setButtonBackground(R.drawable.view_dialog_btn_one_selector);
        setContentGravity(Gravity.CENTER_VERTICAL);
        applyScrollableContent();
    }


    public void setButtonTextColor(int color) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn);
            tv.setTextColor(color);
        }
    }

    /**
     * Each call adds a one-shot layout listener that re-wraps the text to the view's width. Below
     * API 16 the text is shown without re-wrapping.
     */
    public void setContent(String text) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setText(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tv.getViewTreeObserver().addOnGlobalLayoutListener(new ContentLayoutListener());
            }
        }
    }

    /**
     * Two-button variant of the update prompt: gray cancel on the left, white text on a purple
     * right button, scrollable content.
     */
    public void showNormalUpdate() {
        setTitleRes(R.string.dialog_title_normalupdate);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setLeftButtonTextColor(activity.getResources().getColor(R.color.gray));
        setRightButtonTextRes(R.string.dialog_btn_update);
        setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
        setRightButtonTextColor(activity.getResources().getColor(R.color.white));
        setContentGravity(Gravity.CENTER_VERTICAL);
        applyScrollableContent();
    }


    public void setTitleRes(int resId) {
        if (dialog != null) {
            TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
            title.setText(resId);
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No wrap listener is added here; wrapText works on the plain string and would lose the spans
     * that Html.fromHtml produces.
     */
    public void setContentHtml(String html) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            Spanned text = Html.fromHtml(html);
            tv.setText(text);
        }
    }

    /**
     * Both buttons use gray text; only the right one gets a new background.
     */
    public void showWifiWarning() {
        setTitleRes(R.string.dialog_title_notWiFi);
        setContentTextRes(R.string.dialog_content_wifi);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_continueload);
        setRightButtonBackground(R.drawable.view_dialog_btn_right_selector);
        int color = activity.getResources().getColor(R.color.gray);
        setLeftButtonTextColor(color);
        setRightButtonTextColor(color);
    }

    public void setContentTextColor(int color) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setTextColor(color);
        }
    }

    public void setLeftButtonText(String text) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            tv.setText(text);
        }
    }

    public void showCloseMobileNet() {
        setTitleRes(R.string.dialog_title_closeMobileNet);
        setContentTextRes(R.string.dialog_content_isCloseMobileNet);
        // START aligns to the leading edge, so it follows right-to-left locales.
        setContentGravity(Gravity.START);
        setLeftButtonTextRes(R.string.dialog_btn_permitUse);
        setRightButtonTextRes(R.string.dialog_btn_toSetClose);
    }

    public void setContentTextRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setText(resId);
        }
    }

    public void setRightButtonText(String text) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            tv.setText(text);
        }
    }

    public void showBluetoothPrompt() {
        setTitleRes(R.string.dialog_title_openBluetooth);
        setContentTextRes(R.string.dialog_content_openBluetooth);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_yes);
    }

    public void setLeftButtonTextRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            tv.setText(resId);
        }
    }

    public void setButtonText(String text) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn);
            tv.setText(text);
        }
    }


    public void showDeleteConfirm() {
        setContent("确定删除已选文件？");
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_yes);
    }

    public void setRightButtonTextRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            tv.setText(resId);
        }
    }

    /**
     * Returns null until a send list has been shown. The adapter is not cleared by later show
     * calls, so this reads the last send list's choices.
     */
    public List<String> getSelectedItems() {
        List<String> emails = null;
        if (fileAdapter != null) {
            emails = fileAdapter.getSelectedNames();
        }
        return emails;
    }

    public void setButtonTextRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_btn);
            tv.setText(resId);
        }
    }


    /**
     * Returns null until a store path list has been shown; otherwise it gives the last list's
     * selection, which is not cleared by show.
     */
    public ShareRecord getSelectedStorePath() {
        if (storePathAdapter != null) {
            return storePathAdapter.getSelected();
        } else {
            return null;
        }
    }

    /**
     * The anim view's background must be an AnimationDrawable. Stopping first makes start play
     * again from the first frame, whereas start on a running animation does nothing.
     */
    public void startAnimation() {
        if (dialog != null) {
            ImageView img = (ImageView) dialog.findViewById(R.id.anim);
            AnimationDrawable ad = (AnimationDrawable) img.getBackground();
            if (ad.isRunning()) {
                ad.stop();
            }
            ad.start();
        }
    }

    /**
     * Leaves the animation on whatever frame it reached.
     */
    public void stopAnimation() {
        if (dialog != null) {
            ImageView img = (ImageView) dialog.findViewById(R.id.anim);
            AnimationDrawable ad = (AnimationDrawable) img.getBackground();
            if (ad.isRunning()) {
                ad.stop();
            }
        }
    }

    /**
     * Empties the bar, the percent label and the detail text.
     */
    public void resetProgress() {
        if (dialog != null) {
            ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
            pb.setProgress(0);
            TextView tv = (TextView) dialog.findViewById(R.id.percent);
            tv.setText("");
            TextView tv_tips = (TextView) dialog.findViewById(R.id.percentDetail);
            tv_tips.setText("");
        }
    }

    /**
     * Same steps as resetProgress.
     */
    public void clearProgress() {
        if (dialog != null) {
            ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
            pb.setProgress(0);
            TextView tv = (TextView) dialog.findViewById(R.id.percent);
            tv.setText("");
            TextView tv_tips = (TextView) dialog.findViewById(R.id.percentDetail);
            tv_tips.setText("");
        }
    }

    /**
     * The callback is handed over only now, just before showing, and nothing is shown while the
     * activity is finishing.
     */
    public void showDialog() {
        if (dialog != null) {
            if (!activity.isFinishing()) {
                dialog.setActionListener(listener);
                dialog.show();
            }
        }
    }

    /**
     * Returns false when no dialog has been created.
     */
    public boolean isShowing() {
        boolean result = false;
        if (dialog != null) {
            result = dialog.isShowing();
        }
        return result;
    }

    /**
     * Cancel rather than dismiss, so the dialog's cancel handling runs; the dialog field keeps its
     * reference.
     */
    public void cancelDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }


    public void applyScrollableContent() {
        if (dialog != null) {
            TextView mt = (TextView) this.dialog.findViewById(R.id.dialog_content);
            Context c = activity.getApplicationContext();
            // The content height is capped at the page height minus 200 dp only when screenHeight is
            // positive. The movement method lets longer text scroll inside the TextView.
            if (AppState.screenHeight > 0) {
                mt.setMaxHeight(AppState.screenHeight - ShareUtil.dpToPx(c, 200.0F));
            }
            // Without a movement method, text beyond the capped height could not be scrolled into
            // view.
            mt.setMovementMethod(new ScrollingMovementMethod());
        }
    }

}
