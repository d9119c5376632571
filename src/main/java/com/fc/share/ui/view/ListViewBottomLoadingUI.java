package com.fc.share.ui.view;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Load-more footer of a list: a spinner and a line of text, added as the list's last row. The row
 * stays in the list; only its content is shown and hidden.
 */
public class ListViewBottomLoadingUI {
    private LinearLayout content;

    public ListViewBottomLoadingUI(ListView listView) {
        LinearLayout footer = new LinearLayout(listView.getContext());
        content = new LinearLayout(listView.getContext());
        content.setGravity(Gravity.CENTER);
        int padding = (int) (12 * listView.getResources().getDisplayMetrics().density);
        content.setPadding(0, padding, 0, padding);
        content.addView(new ProgressBar(listView.getContext(), null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(listView.getContext());
        text.setText("正在加载...");
        text.setPadding(padding, 0, 0, 0);
        content.addView(text);
        footer.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.setVisibility(View.GONE);
        listView.addFooterView(footer, null, false);
    }

    public void showLoading() {
        content.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        content.setVisibility(View.GONE);
    }
}
