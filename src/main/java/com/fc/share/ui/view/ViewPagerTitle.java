/*
 * Tab strip of up to five fixed items. setData supplies the texts and icons, hides unused slots
 * and makes the rest clickable, and selectItem moves the highlight. A click only reports its index
 * through OnSelectListener and does not select the item, so the caller must call selectItem to
 * change the highlight. setData must run before selectItem, which reads the texts and icons that
 * setData stores.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

public class ViewPagerTitle extends LinearLayout implements View.OnClickListener {

    private OnSelectListener listener;
    private int selectedColor;
    private int unselectedColor;
    /**
     * Index of the highlighted item, or -1 before the first selectItem.
     */
    private int currentIndex;
    private int[] itemTexts;
    private int[] selectedIcons;
    private int[] unselectedIcons;
    private RelativeLayout[] itemLayouts;

    public ViewPagerTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentIndex = -1;
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.viewpager_page_title,
                this);

        initViews();
    }

    private void initViews() {
        // Unselected text is white at alpha 127, about half opacity; selected text is opaque
        // white.
        unselectedColor = Color.argb(127, 255, 255, 255);
        selectedColor = Color.argb(255, 255, 255, 255);
        // Five slots, fixed by the layout; setData hides the slots beyond the text count.
        itemLayouts = new RelativeLayout[5];
        itemLayouts[0] = (RelativeLayout) findViewById(R.id.page_title_item_1);
        itemLayouts[1] = (RelativeLayout) findViewById(R.id.page_title_item_2);
        itemLayouts[2] = (RelativeLayout) findViewById(R.id.page_title_item_3);
        itemLayouts[3] = (RelativeLayout) findViewById(R.id.page_title_item_4);
        itemLayouts[4] = (RelativeLayout) findViewById(R.id.page_title_item_5);
    }

    /**
     * Applies one item's look. Selected shows the bottom line, full colour and the selected icon
     * as the left drawable. Unselected makes the line INVISIBLE, so the item keeps its height. The
     * icon arrays must be at least as long as the number of shown items.
     */
    private void updateItem(int index, int itemText,
                                       boolean isSelected) {
        ImageView bottomline = (ImageView) itemLayouts[index].findViewById(R.id.bottomline);
        TextView item = (TextView) itemLayouts[index].findViewById(R.id.item_text);
        if (isSelected) {
            bottomline.setVisibility(View.VISIBLE);
            item.setTextColor(selectedColor);
        } else {
            bottomline.setVisibility(View.INVISIBLE);
            item.setTextColor(unselectedColor);
        }
        item.setCompoundDrawablesWithIntrinsicBounds(
                isSelected ? selectedIcons[index]
                        : unselectedIcons[index], 0, 0, 0);
        item.setText(itemText);
    }

    /**
     * Unhighlights the previous item, if there is one, then highlights index; a repeat call with
     * the same index does nothing. For example, selectItem(1) from -1 updates only item 1, and
     * selectItem(2) next clears 1 and sets 2. index must be below both 5 and the text count.
     */
    public void selectItem(int index) {
        if (index != currentIndex) {
            if (currentIndex != -1) {
                itemLayouts[currentIndex].setSelected(false);
                updateItem(currentIndex, itemTexts[currentIndex],
                        false);
            }
            itemLayouts[index].setSelected(true);
            updateItem(index, itemTexts[index], true);
            currentIndex = index;
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is set in setData before any item gets this click handler, so it is
        // non-null here.
        switch (v.getId()) {
            case R.id.page_title_item_1:
                listener.onSelect(0);
                break;
            case R.id.page_title_item_2:
                listener.onSelect(1);
                break;
            case R.id.page_title_item_3:
                listener.onSelect(2);
                break;
            case R.id.page_title_item_4:
                listener.onSelect(3);
                break;
            case R.id.page_title_item_5:
                listener.onSelect(4);
                break;
        }
    }

    public void setData(OnSelectListener listener,
                        int[] itemTexts, int[] selectedIcons, int[] unselectedIcons) {
        this.listener = listener;
        this.itemTexts = itemTexts;
        this.selectedIcons = selectedIcons;
        this.unselectedIcons = unselectedIcons;
        int length = itemTexts.length;
        // Texts beyond five are ignored. For example, three texts leave slots 3 and 4 GONE and
        // make slots 0 to 2 clickable and unselected.
        for (int i = 0; i < 5; ++i) {
            if (i >= length) {
                itemLayouts[i].setVisibility(View.GONE);
            } else {
                itemLayouts[i].setOnClickListener(this);
                updateItem(i, this.itemTexts[i], false);
            }
        }
    }
}
