/*
 * Breadcrumb bar for ViewFileDelete: a fixed root item followed by one ViewFileDeleteTitleItem per
 * directory entered, held in itemsContainer inside a horizontal scroll view. Clicking an item
 * removes every item after it and asks the owner to load that item's path. Clicking the root
 * removes all items and loads the root path. goBack turns a back action into a click on the parent
 * item or the root, or into a call to the owner's resetActivityState when no item is left. setup
 * must run before any click, because it sets the owner.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.feiniaokc.fc.R;

import java.util.HashMap;

/**
 * 批量管理界面的标题
 * 
 */
public class ViewFileDeleteTitle extends LinearLayout
{
    private HorizontalScrollView scrollView; // 标题滚动视图，滚动到结尾
    private LinearLayout itemsContainer; // 展示标题项
    private LinearLayout titleRoot; // 根目录
    private ViewFileDelete owner;
    private String rootPath; // 根目录路径
    private String rootName; // 根目录名称

    public ViewFileDeleteTitle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        /* 绑定布局 */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_page_file_tilte_layout, this);
        initViews();
    }

    private void initViews()
    {
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        itemsContainer = (LinearLayout) findViewById(R.id.linearlayout);
        titleRoot = (LinearLayout) findViewById(R.id.titleRoot);

        titleRoot.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // 清除子条目，返回根目录
                itemsContainer.removeAllViews();
                // The root has no index in itemsContainer, so every item is removed and the owner
                // loads rootPath.
                owner.loadDirectory(rootPath, 0);
            }
        });
    }

    /**
     * 滚动结尾
     */
    private void scrollToEnd()
    {
        // Example: container 600, AppState.screenWidth 480, root 120 gives an offset of 240. A zero
        // or negative result does not scroll.
        int offset = itemsContainer.getWidth() - AppState.screenWidth + titleRoot.getWidth();
        if (offset > 0)
        {
            scrollView.smoothScrollTo(offset, 0);
        }
    }

    public void goBack()
    {
        // With items A, B and C the count is 3, so B at index 1 is clicked. With one item the root
        // is clicked, and with none the owner's resetActivityState is called.
        int childCount = itemsContainer.getChildCount();
        if (childCount == 0)
        {
            owner.resetActivityState();
        }
        else if (childCount > 1)
        {
            ViewFileDeleteTitleItem item = (ViewFileDeleteTitleItem) itemsContainer.getChildAt(childCount - 2);
            // Marks the click as a back step, so the item passes its stored preIndex instead of 0.
            item.markPendingRestore();
            item.performClick();
        }
        else
        {
            titleRoot.performClick();
        }
    }

    /**
     * 设置参数
     */
    public void setup(ViewFileDelete owner, String rootPath, String rootName)
    {
        this.owner = owner;
        this.rootPath = rootPath;
        this.rootName = rootName;
        TextView tv = (TextView) titleRoot.findViewById(R.id.titleItem);
        tv.setText(this.rootName);
    }

    /**
     * 添加标题条目
     */
    public void addTitleItem(String path, String name)
    {
        // 绑定视图
        ViewFileDeleteTitleItem item = new ViewFileDeleteTitleItem(this);
        item.setDirName(name);
        // The scroll is posted with a 100 ms delay so the container can lay out the new child
        // before scrollToEnd reads its width.
        itemsContainer.addView(item);
        // 滚动到结尾处
        itemsContainer.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                scrollToEnd();
            }
        }, 100);

        // 设置相关数据
        HashMap<String, String> data = new HashMap<String, String>();
        // The index is taken after addView, so it is the item's own position in itemsContainer;
        // the first item gets 0.
        data.put("index", "" + (itemsContainer.getChildCount() - 1));
        data.put("name", name);
        data.put("path", path);
        item.setClickData(data);
    }

    public void navigateTo(HashMap<String, String> data, int preIndex)
    {
        // The index comes from the map that addTitleItem filled.
        int index = Integer.valueOf(data.get("index"));
        // 不是最后一个，就要删除掉后面的
        final int lastIndex = itemsContainer.getChildCount() - 1;
        if (index != lastIndex)
        {
            int count = lastIndex - index;
            // For example, clicking index 1 when lastIndex is 3 removes the two items at 2 and 3.
            itemsContainer.removeViews(index + 1, count);
        }
        owner.loadDirectory(data.get("path"), preIndex);
    }

}
