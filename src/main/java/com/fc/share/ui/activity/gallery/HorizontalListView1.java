/*
 * Lays out a horizontal row of adapter views over a scroll offset: the number of pixels the row
 * has moved left. Touches go to a gesture detector: a drag changes the offset at once, a fling
 * runs a Scroller that computeScroll reads each frame, and each change requests a layout. Each
 * layout recycles all children, clamps the offset, then adds views from the first visible position
 * until the width is filled. A tap is matched to a child by its x and reported with that child's
 * adapter position.
 */
package com.fc.share.ui.activity.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A horizontal row of adapter views that scrolls and flings sideways. Items are taken to be as
 * wide as the first one. Only the visible items are children, in position order, and a tap on one
 * is reported to the item click listener.
 */
public class HorizontalListView1 extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Clamped to 0..maxOffset only at layout, so scrollBy may leave it out of range until then.
     */
    private int offset;
    /**
     * Stays 0 until a layout with items measures item 0, then is kept for later layouts.
     */
    private int itemWidth;
    private int firstPosition;
    /**
     * -1 when no selection waits; the next layout turns it into an offset and clears it.
     */
    private int pendingPosition = -1;
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector detector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so it is positive when the
                // finger moves left, which raises the offset.
                scrollBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward swipe has negative velocityX and must
                // raise the offset; the bounds keep the fling within 0..maxOffset.
                scroller.fling(offset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are added in position order from firstPosition, so child i shows
                // position firstPosition + i.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Views from the old adapter are dropped rather than passed to the new one's getView.
        offset = 0;
        recycled.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position is the first one shown, as far as the row allows.
     */
    @Override
    public void setSelection(int position) {
        pendingPosition = position;
        requestLayout();
    }

    /**
     * Scrolls by dx pixels; a positive dx moves the items to the left.
     */
    public void scrollBy(int dx) {
        offset += dx;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    private int maxOffset() {
        // Example: 10 items 100 wide in a 480 wide row give 520; a row wider than its items gives
        // 0.
        return Math.max(0, adapter.getCount() * itemWidth - getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout moves all children to the recycle list and rebuilds the visible ones.
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (itemWidth == 0) {
            // At least 1, so the division by itemWidth below cannot be by zero.
            itemWidth = Math.max(1, addItem(0).getMeasuredWidth());
            recycled.add(getChildAt(0));
            removeAllViewsInLayout();
        }
        if (pendingPosition >= 0) {
            offset = pendingPosition * itemWidth;
            pendingPosition = -1;
        }
        // Example: itemWidth 100, offset 250 gives firstPosition 2 and x = -50, so item 2 is half
        // cut off at the left.
        offset = Math.max(0, Math.min(offset, maxOffset()));
        firstPosition = offset / itemWidth;
        int x = firstPosition * itemWidth - offset;
        for (int position = firstPosition; position < adapter.getCount() && x < getWidth(); position++) {
            View child = addItem(position);
            child.layout(x, 0, x + itemWidth, child.getMeasuredHeight());
            x += itemWidth;
        }
    }

    private View addItem(int position) {
        // poll returns null once the list is empty, so the adapter must create a new view.
        View child = adapter.getView(position, recycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, -1, params, true);
        // Measured unspecified only while the width is still unknown, to learn item 0's natural
        // width.
        child.measure(MeasureSpec.makeMeasureSpec(itemWidth, itemWidth == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    @Override
    public void computeScroll() {
        // True while a fling is running; each step sets the offset and lays the row out again.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            requestLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch goes to this view's detector, so children never receive touches themselves.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
