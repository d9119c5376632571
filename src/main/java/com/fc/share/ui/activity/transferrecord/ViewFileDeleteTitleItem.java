/*
 * One breadcrumb entry of ViewFileDeleteTitle: it shows a directory name and, once setClickData is
 * called, passes clicks to navigateTo with the stored index, name and path. The title's goBack
 * sets a pending-restore flag that makes the next click pass preIndex; any other click passes 0.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

import java.util.HashMap;

public class ViewFileDeleteTitleItem extends LinearLayout
{
    private TextView nameView; // 标题项名称
    private ViewFileDeleteTitle parentTitle;
    private LayoutInflater inflater;
    /**
     * Set only through setPreIndex; it stays 0 otherwise.
     */
    private int preIndex; // 前一层级的条目
    private boolean pendingRestore; // 返回上一层时置位，点击时带上 preIndex

    public ViewFileDeleteTitleItem(ViewFileDeleteTitle parent)
    {
        super(parent.getContext());
        this.parentTitle = parent;
        this.inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater.inflate(R.layout.view_page_file_tilte_item, this);
        nameView = (TextView) findViewById(R.id.titleItem);
    }

    public void markPendingRestore()
    {
        this.pendingRestore = true;
    }

    /**
     * 绑定点击事件
     */
    public void setClickData(final HashMap<String, String> data)
    {
        this.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                if (pendingRestore)
                {
                    // Reset before navigating, so only that one click carries preIndex.
                    pendingRestore = false;
                    parentTitle.navigateTo(data, preIndex);
                }
                else
                {
                    parentTitle.navigateTo(data, 0);
                }
            }
        });
    }

    /**
     * 设置目录名称
     */
    public void setDirName(String dirName)
    {
        nameView.setText(dirName);
    }

    /**
     * 设置原来的所在层数
     */
    public void setPreIndex(int index)
    {
        this.preIndex = index;
    }
}
