/*
 * Toast whose body comes from a layout: showCustomView inflates the layout and installs it as the
 * view. For the two known toast layouts, it also fills their text view with HTML-rendered text.
 * Showing the toast is left to the caller.
 */
package com.fc.share.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feiniaokc.fc.R;

public class CustomToast extends Toast {

    protected Context context;

    public CustomToast(Context context) {
        super(context);
        this.context = context;
    }

    public void showCustomView(String message, int layoutId, int duration) {
        LayoutInflater inflate = LayoutInflater.from(context);
        // The root of layoutId must be a RelativeLayout, or this cast throws.
        View view = (RelativeLayout) inflate.inflate(layoutId, null, false);
        setView(view);
        if (view != null && (layoutId == R.layout.fc_view_toast_normal || layoutId == R.layout.fc_view_toast_shake)) {
            TextView textView = (TextView) view.findViewById(R.id.fc_toast_default_text);
            textView.setText(Html.fromHtml(message));
        }
    }
}
