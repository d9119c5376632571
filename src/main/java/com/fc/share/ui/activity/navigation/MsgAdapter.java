/*
 * Feeds message entries into a list widget. setItems appends each new page to the held list,
 * clearItems empties it, and getView inflates one msg_item row per position, filling title, date
 * and content. Each row caches its three TextViews in a ViewHolder tag, so a recycled row skips
 * the view lookups. The selected count and index are plain values kept for the owning screen, and
 * clearItems resets both to zero.
 */
package com.fc.share.ui.activity.navigation;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fc.share.data.model.ModelMsgItemInfor;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class MsgAdapter extends BaseAdapter {

    /**
     * Stored as the row's tag, so a recycled row reuses these views instead of searching for them
     * again.
     */
    class ViewHolder {
        TextView titleView, dateView, contentView;
    }

    private MsgActivity activity;
    private List<ModelMsgItemInfor> items;
    private int selectedCount, selectedIndex;
    private LayoutInflater inflater;

    public MsgAdapter(MsgActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    /**
     * When both lists exist, the new entries are appended, so repeated calls build up pages.
     * Otherwise the held list is cleared and replaced, so passing null empties the adapter. The
     * first non-null list is kept as the same object the caller passed, so later appends and
     * clears change that object.
     */
    public void setItems(List<ModelMsgItemInfor> items) {
        if (this.items != null && items != null) {
            this.items.addAll(items);
        } else {
            if (this.items != null) {
                this.items.clear();
            }
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
        }
        selectedCount = 0;
        selectedIndex = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list or it is empty.
        if (items == null || items.size() <= 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different entry once the list is
        // cleared and refilled.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated and searched; a recycled row carries its holder in the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(activity, R.layout.msg_item, null);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.dateView = (TextView) view.findViewById(R.id.date);
            viewHolder.contentView = (TextView) view.findViewById(R.id.content);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ModelMsgItemInfor msg = items.get(position);
        viewHolder.titleView.setText(msg.title);
        // The timestamp is shown as year-month-day only, with no time of day.
        viewHolder.dateView.setText(ShareUtil.formatDate(msg.time, "yyyy-MM-dd"));
        // The content is parsed as HTML, so markup in a message shows as styled text rather than
        // raw tags.
        viewHolder.contentView.setText(Html.fromHtml(msg.content));
        return view;
    }
}
