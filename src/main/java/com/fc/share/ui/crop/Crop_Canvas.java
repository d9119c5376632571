/*
 * An ImageView that lays a movable, resizable crop box over a bitmap and can cut that box out of
 * it. setBitmap stores the bitmap and its pixel bounds and flags a relayout. The next onDraw runs
 * initLayout, which sets the limit rectangle, the side cap and the first box, then paints four
 * shade strips, a three-by-three grid, the border and the corner handles. onTouchEvent records the
 * press point on ACTION_DOWN and picks a corner through hitTest. Each ACTION_MOVE then resizes
 * from that corner through resizeByTouch, or drags the whole box through moveChooseArea when no
 * corner is held. updateHandles follows each change to chooseArea so the handle squares stay on
 * the box corners.
 */
package com.fc.share.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fc.share.util.Logger;

/**
 * @ClassName: Crop_Canvas
 * @Description: 截圖控制項
 */
public class Crop_Canvas extends ImageView {

    /**
     * Set by setBitmap; initLayout does nothing while it is null, and getSubsetBitmap cuts from
     * it.
     */
    private Bitmap bitmap = null; // 要截取的图片bitmap
    /**
     * Bitmap bounds in its own pixels, from (0,0) to (width,height); initLayout makes limitRect
     * refer to this same object.
     */
    private RectF imageRect = null; // bitmap画图区域
    /**
     * Move and resize keep the box inside this rectangle; it stays empty from init until
     * initLayout runs with a bitmap.
     */
    private RectF limitRect = null; // 给定的截图区域边界。
    /**
     * Current selection, in the same coordinates as touch points and limitRect; getChooseArea
     * hands out this object itself.
     */
    private RectF chooseArea = null; // 选择框区域
    /**
     * Read only in initLayout, where a null value stops the layout.
     */
    private Matrix imageMatrix = null;
    /**
     * Last applied touch point; each ACTION_MOVE measures its step from here, and the point
     * advances only after a step is handled.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Half the side of each handle square and also the extra margin the hit tests allow around it,
     * so a radius of 30 gives 60-pixel squares.
     */
    private final int handleRadius = 30; // 控制点半径
    private final int handleStrokeWidth = 3;
    private boolean showTopLeft; // 是否顯示左上角控制點
    private boolean showTopRight; // 是否顯示右上角控制點
    private boolean showBottomLeft; // 是否顯示左下角控制點
    private boolean showBottomRight; // 是否顯示右下角控制點
    /**
     * Set on an accepted ACTION_DOWN and cleared on UP or CANCEL; ACTION_MOVE is ignored while it
     * is false.
     */
    private boolean dragging = false; // 是否正在拖动
    private boolean touchEnabled = false; // 触摸事件控制。false 所有触摸无效
    /**
     * Set by hitTest and reset to -1 on UP or CANCEL; this numbering differs from the codes
     * hitTest returns, which onTouchEvent uses only to choose which handle to show.
     */
    private int handle = -1; // 当前拖动的控制点：-1 无，0 左下，1 左上，2 右下，3 右上
    /**
     * Set by init and setBitmap; onDraw runs initLayout once and then clears the flag, so the
     * layout waits for the first draw after a new bitmap.
     */
    private boolean needsLayout = false; // 布局更新标志
    private RectF topLeftHandle = null; // 左上角控制点区域
    private RectF topRightHandle = null; // 右上角控制点区域
    private RectF bottomLeftHandle = null; // 左下角控制点区域
    private RectF bottomRightHandle = null; // 右下角控制点区域
    private RectF leftShade = null; // 左侧阴影区域
    private RectF rightShade = null; // 右侧阴影区域
    private RectF topShade = null; // 上侧阴影区域
    private RectF bottomShade = null; // 下侧阴影区域
    /**
     * Lower bound for each side of the box; it is 0 until setBitmap sets 160, and initLayout
     * lowers it to maxSide when it is larger.
     */
    private float minWidth = 0;
    private float minHeight = 0;
    /**
     * Set in initLayout to the shorter side of limitRect; any resize step that would pass it is
     * dropped whole.
     */
    private float maxSide = 0; // chooseArea一边的最大长度
    private int strokeWidth = 3; //chooseArea 框边框宽度.
    private Paint handlePaint = null; // 控制点画笔
    private Paint gridPaint = null; // 截图选择区域网格画笔
    private Paint shadePaint = null; // 阴影区画笔
    private Paint borderPaint = null; // 选择框画笔

    /**
     * Both constructors run init, so every rectangle and paint exists before the first draw or
     * touch.
     */
    public Crop_Canvas(Context context) {
        super(context);
        this.init();
    }

    public Crop_Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    /**
     * 是否位于左下角控制点
     */
    private boolean hitBottomLeft(int x, int y, RectF handleArea) {
        // The zone is the union of two bands around the handle. One is a column from the lower
        // third of the box down to handleRadius below the handle. The other is a row from
        // handleRadius left of the handle to the left third of the box. Example: box
        // (100,100)-(400,400) with handle (70,370)-(130,430) hits for x in (40,160] with y in
        // (300,460], or x in (40,200) with y in (340,460).
        if ((x > (handleArea.left - handleRadius)) && (x <= (handleArea.right + handleRadius))) {
            if ((y > ((chooseArea.bottom - (chooseArea.bottom - chooseArea.top) / 3))) && (y <= ((handleArea.bottom + handleRadius)))) {
                return true;
            }
        }
        if ((x > (handleArea.left - handleRadius)) && (x < (chooseArea.left + (chooseArea.right - chooseArea.left) / 3))) {
            if ((y > (handleArea.top - handleRadius)) && (y < (handleArea.bottom + handleRadius))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否位于左上角控制点
     */
    private boolean hitTopLeft(int x, int y, RectF handleArea) {
        // Mirror of hitBottomLeft for the top-left corner. The L-shaped zone reaches into the left
        // and top thirds of the box and handleRadius beyond the handle on its outer sides.
        if ((x > (handleArea.left - handleRadius)) && (x < (chooseArea.left + (chooseArea.right - chooseArea.left) / 3))) {
            if ((y > (handleArea.top - handleRadius)) && (y <= (handleArea.bottom + handleRadius))) {
                return true;
            }
        }
        if ((x > (handleArea.left - handleRadius)) && (x < (handleArea.right + handleRadius))) {
            if ((y > (handleArea.top - handleRadius)) && (y < (chooseArea.top + ((chooseArea.bottom - chooseArea.top) / 3)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 更新控制点区域
     */
    private void updateHandles() {
        // Each handle is a square of side 2*handleRadius centred on its corner of chooseArea.
        // onDraw draws the circle inside it, and the hit tests widen it by handleRadius. When init
        // calls this, chooseArea is still all zeros, so all four squares start at
        // (-30,-30)-(30,30).
        topLeftHandle.set(chooseArea.left - handleRadius, chooseArea.top - handleRadius,
                chooseArea.left + handleRadius, chooseArea.top + handleRadius);
        bottomLeftHandle.set(chooseArea.left - handleRadius, chooseArea.bottom - handleRadius,
                chooseArea.left + handleRadius, chooseArea.bottom + handleRadius);
        topRightHandle.set(chooseArea.right - handleRadius, chooseArea.top - handleRadius,
                chooseArea.right + handleRadius, chooseArea.top + handleRadius);
        bottomRightHandle.set(chooseArea.right - handleRadius, chooseArea.bottom - handleRadius,
                chooseArea.right + handleRadius, chooseArea.bottom + handleRadius);
    }

    /**
     * 按当前拖动的控制点缩放选择框；没有拖动控制点时返回 false
     */
    private boolean resizeByTouch(int x, int y) {
        int deltaX = 0; // X轴方向移动位移
        int deltaY = 0; // Y轴方向移动位移
        deltaX = x - lastX; // deltaX>0 右移、<0 左移
        deltaY = y - lastY; // deltaY>0 下移、<0 上移
        int buffer = 0;
        // The step is forced to be diagonal: both axes take the smaller absolute delta and keep
        // their own signs, so width and height change by the same amount. Example: a move from
        // (100,100) to (110,104) becomes deltaX=4, deltaY=4.
        buffer = (Math.abs(deltaX) < Math.abs(deltaY)) ? Math.abs(deltaX) : Math.abs(deltaY);
        deltaX = (deltaX >= 0) ? buffer : -buffer;
        deltaY = (deltaY >= 0) ? buffer : -buffer;
        switch (handle) {
            // 触摸左下角控制点
            case 0: {
                // For the bottom-left and top-right corners, only opposite-sign steps resize;
                // down-left grows the box and up-right shrinks it. Other directions, and any step
                // that is zero on one axis, change nothing, but they still advance lastX/lastY
                // below.
                if (deltaX * deltaY < 0) {
                    resizeBottomLeft(deltaX, deltaY);
                }
            }
            break;
            // 触摸左上角控制点
            case 1: {
                // For the top-left and bottom-right corners, only same-sign steps resize, so the
                // corner slides along the box diagonal.
                if (deltaX * deltaY > 0) {
                    resizeTopLeft(deltaX, deltaY);
                }
            }
            break;
            // 触摸右下角控制点
            case 2: {
                if (deltaX * deltaY > 0) {
                    resizeBottomRight(deltaX, deltaY);
                }
            }
            break;
            // 触摸右上角控制点
            case 3: {
                if (deltaX * deltaY < 0) {
                    resizeTopRight(deltaX, deltaY);
                }
            }
            break;
            default: {
                // With no held corner this returns false and leaves lastX/lastY alone, so
                // onTouchEvent drags the box instead.
                return false;
            }
        }
        // Any held-corner move, including one that was ignored, refreshes the handles, advances
        // the last point and redraws.
        updateHandles();
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * 是否位于右下角控制点
     */
    private boolean hitBottomRight(int x, int y, RectF handleArea) {
        // Mirror of hitBottomLeft for the bottom-right corner. The zone reaches into the right and
        // bottom thirds of the box and handleRadius past the handle.
        if ((x > (chooseArea.right - (chooseArea.right - chooseArea.left) / 3)) && (x <= (handleArea.right + handleRadius))) {
            if ((y > (handleArea.top - handleRadius)) && (y <= (handleArea.bottom + handleRadius))) {
                return true;
            }
        }
        if ((x > (handleArea.left - handleRadius)) && (x < (handleArea.right + handleRadius))) {
            if ((y > (chooseArea.bottom - (chooseArea.bottom - chooseArea.top) / 3)) && (y < (handleArea.bottom + handleRadius))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缩放选择框，从左下角开始
     *
     * @param deltaX
     * @param deltaY
     */
    private void resizeBottomLeft(int deltaX, int deltaY) {
        float left = chooseArea.left + deltaX;
        float right = chooseArea.right;
        float top = chooseArea.top;
        float bottom = chooseArea.bottom + deltaY;
        // 左右距离（横向）大于最大值
        if ((Math.abs(right - left) > maxSide)) {
            return;
        }
        // 上下距离（纵向）大于最大值
        if ((Math.abs(bottom - top) > maxSide)) {
            return;
        }
        // The empty branch is the accepted case: the moved edges stay at least minWidth and
        // minHeight from the fixed edges and inside limitRect.
        if ((left <= right - minWidth)
                && (left >= limitRect.left)
                && (bottom <= limitRect.bottom)
                && (bottom >= top + minHeight)) {
        } else {
            // When a moved edge crosses limitRect, only that edge is pinned to the boundary and
            // the method returns, so the other axis does not change on this step. Example: with
            // limit left 0, box left 5 and deltaX -8, left becomes 0 and bottom stays where it
            // was.
            if (left < limitRect.left) {
                chooseArea.left = limitRect.left;
                return;
            }
            if (bottom > limitRect.bottom) {
                chooseArea.bottom = limitRect.bottom;
                return;
            }
            // A step that would make the box too small is clamped to exactly the minimum. Example:
            // with right 300 and minWidth 160, left can go no further than 140.
            if (chooseArea.left + deltaX > chooseArea.right - minWidth) {
                left = chooseArea.right - minWidth;
            }
            if (chooseArea.bottom + deltaY < chooseArea.top + minHeight) {
                bottom = chooseArea.top + minHeight;
            }
        }
        chooseArea.set(left, top, right, bottom);
    }

    /**
     * 是否位于右上角控制点
     */
    private boolean hitTopRight(int x, int y, RectF handleArea) {
        if ((x > (chooseArea.right - (chooseArea.right - chooseArea.left) / 3)) && x <= (handleArea.right + handleRadius)) {
            if ((y > (handleArea.top - handleRadius)) && (y <= (handleArea.bottom + handleRadius))) {
                return true;
            }
        }
        if ((x > (handleArea.left - handleRadius)) && (x < (handleArea.right + handleRadius))) {
            if ((y > (handleArea.top - handleRadius)) && (y < (chooseArea.top + (chooseArea.bottom - chooseArea.top) / 3))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缩放选择框，从左上角开始
     *
     * @param deltaX
     * @param deltaY
     */
    private void resizeTopLeft(int deltaX, int deltaY) {
        float left = chooseArea.left + deltaX;
        float right = chooseArea.right;
        float top = chooseArea.top + deltaY;
        float bottom = chooseArea.bottom;
        // 检查图片边界约束条件
        if ((Math.abs(right - left) > maxSide)) {
            return;
        }
        if ((Math.abs(bottom - top) > maxSide)) {
            return;
        }
        // Same rules as resizeBottomLeft, with the top edge moving: a crossed limit pins one edge
        // and returns, and an undersized step is clamped to the minimum.
        if ((left <= right - minWidth)
                && (left >= limitRect.left)
                && (top <= bottom - minHeight)
                && (top >= limitRect.top)) {

        } else {
            if (left < limitRect.left) {
                chooseArea.left = limitRect.left;
                return;
            }
            if (top < limitRect.top) {
                chooseArea.top = limitRect.top;
                return;
            }
            if (left > right - minWidth) {
                left = right - minWidth;
            }
            if (top > bottom - minHeight) {
                top = bottom - minHeight;
            }
        }
        chooseArea.set(left, top, right, bottom);
    }

    /**
     * 缩放选择框，从右上角开始
     *
     * @param deltaX
     * @param deltaY
     */
    private void resizeTopRight(int deltaX, int deltaY) {
        float left = chooseArea.left;
        float right = chooseArea.right + deltaX;
        float top = chooseArea.top + deltaY;
        float bottom = chooseArea.bottom;
        // 检查图片边界约束条件
        if ((Math.abs(right - left) > maxSide)) {
            return;
        }
        if ((Math.abs(bottom - top) > maxSide)) {
            return;
        }
        // Same rules again for the right and top edges: the right edge is pinned at
        // limitRect.right, and the width is kept at least minWidth to the right of the fixed left
        // edge.
        if ((right <= limitRect.right)
                && (right >= left + minWidth)
                && (top <= bottom - minHeight)
                && (top >= limitRect.top)) {

        } else {
            if (right > limitRect.right) {
                chooseArea.right = limitRect.right;
                return;
            }
            if (top < limitRect.top) {
                chooseArea.top = limitRect.top;
                return;
            }
            if (right < left + minWidth) {
                right = left + minWidth;
            }
            if (top > bottom - minHeight) {
                top = bottom - minHeight;
            }
        }
        chooseArea.set(left, top, right, bottom);

    }

    /**
     * 缩放选择框，从右下角开始
     *
     * @param deltaX
     * @param deltaY
     */
    private void resizeBottomRight(int deltaX, int deltaY) {
        float left = chooseArea.left;
        float right = chooseArea.right + deltaX;
        float top = chooseArea.top;
        float bottom = chooseArea.bottom + deltaY;
        // 检查图片边界约束条件
        // 左右距离（横向）大于最大值
        if ((Math.abs(right - left) > maxSide)) {
            return;
        }
        // 上下距离（纵向）大于最大值
        if ((Math.abs(bottom - top) > maxSide)) {
            return;
        }
        // Same rules for the right and bottom edges; here both moved edges grow outward, away from
        // the fixed top-left corner.
        if ((right <= limitRect.right)
                && (right >= left + minWidth)
                && (bottom <= limitRect.bottom)
                && (bottom >= top + minHeight)) {

        } else {
            if (right > limitRect.right) {
                chooseArea.right = limitRect.right;
                return;
            }
            if (bottom > limitRect.bottom) {
                chooseArea.bottom = limitRect.bottom;
                return;
            }
            if (right < left + minWidth) {
                right = left + minWidth;
            }
            if (bottom < top + minHeight) {
                bottom = top + minHeight;
            }
        }
        chooseArea.set(left, top, right, bottom);
    }

    /**
     * Creates every rectangle and paint, shows all four handles and enables touch. If no bitmap is
     * set, the first onDraw clears needsLayout without a layout, so the box stays empty until
     * setBitmap flags a new layout.
     */
    public void init() {
        this.showTopLeft = true;
        this.showTopRight = true;
        this.showBottomLeft = true;
        this.showBottomRight = true;
        this.touchEnabled = true;
        this.topLeftHandle = new RectF();
        this.bottomLeftHandle = new RectF();
        this.topRightHandle = new RectF();
        this.bottomRightHandle = new RectF();
        this.bottomShade = new RectF();
        this.leftShade = new RectF();
        this.rightShade = new RectF();
        this.topShade = new RectF();
        this.limitRect = new RectF();
        this.chooseArea = new RectF();
        // Must come after chooseArea is created, because updateHandles reads it.
        this.updateHandles();
        this.imageRect = new RectF();
        this.needsLayout = true;
        this.borderPaint = new Paint();
        this.borderPaint.setColor(0xFFFFFFFF);
        this.borderPaint.setStyle(Style.STROKE);
        this.borderPaint.setStrokeWidth(strokeWidth);
        this.shadePaint = new Paint();
        this.shadePaint.setStyle(Style.FILL);
        // Alpha 200 of 255 leaves the shade strips partly transparent, so the image outside the
        // box stays visible.
        this.shadePaint.setAlpha(200);
        this.handlePaint = new Paint();
        this.handlePaint.setColor(0xfffdfdfd);
        this.handlePaint.setStyle(Style.FILL);
        this.handlePaint.setStrokeWidth(5);
        this.handlePaint.setAntiAlias(true);
        this.gridPaint = new Paint();
        this.gridPaint.setColor(0xffffffff);
        this.gridPaint.setAlpha(150);
        this.gridPaint.setStyle(Style.FILL);
        this.gridPaint.setStrokeWidth(2);
    }

    /**
     * 移动选择框，越界时贴住边界
     */
    public void moveChooseArea(int deltaX, int deltaY) {
        // Fast path: when the shifted box stays inside limitRect on all four sides, it moves by
        // exactly the step. Example: limit (0,0,500,500), box (100,100,300,300) and step (10,-5)
        // give (110,95,310,295).
        if ((chooseArea.left + deltaX) >= limitRect.left && (chooseArea.right + deltaX) <= limitRect.right &&
                (chooseArea.top + deltaY) >= limitRect.top && (chooseArea.bottom + deltaY) <= limitRect.bottom) {
            chooseArea.set(
                    chooseArea.left + deltaX,
                    chooseArea.top + deltaY,
                    chooseArea.right + deltaX,
                    chooseArea.bottom + deltaY);
            updateHandles();
            return;
        }
        // Otherwise the left, right, top and bottom overflows are checked in that order. Each
        // check reads chooseArea as already changed by the earlier ones, so reordering them
        // changes the result.
        if ((chooseArea.left + deltaX) < limitRect.left) {
            if ((chooseArea.top + deltaY) < limitRect.top) {
                chooseArea.set(limitRect.left, limitRect.top, (chooseArea.right - chooseArea.left), (chooseArea.bottom - chooseArea.top));
            } else if ((chooseArea.bottom + deltaY) > limitRect.bottom) {
                chooseArea.set(limitRect.left, chooseArea.top + (limitRect.bottom - chooseArea.bottom),
                        (chooseArea.right - chooseArea.left), limitRect.bottom);
            } else {
                // Left overflow with room vertically: the left edge snaps to limitRect.left, the
                // width is kept, and the box still moves by deltaY.
                chooseArea.set(limitRect.left, (chooseArea.top + deltaY),
                        (chooseArea.right + limitRect.left - chooseArea.left), (chooseArea.bottom + deltaY));
            }
        }
        if ((chooseArea.right + deltaX) > limitRect.right) {
            if ((chooseArea.top + deltaY) < limitRect.top) {
                chooseArea.set(chooseArea.left + limitRect.right - chooseArea.right, limitRect.top,
                        limitRect.right, (chooseArea.bottom - chooseArea.top));
            } else if ((chooseArea.bottom + deltaY) > limitRect.bottom) {
                chooseArea.set(chooseArea.left + limitRect.right - chooseArea.right,
                        chooseArea.top + (limitRect.bottom - chooseArea.bottom), limitRect.right, limitRect.bottom);
            } else {
                // Right overflow with room vertically: the box shifts so its right edge meets
                // limitRect.right, keeping its width, and still moves by deltaY.
                chooseArea.set(chooseArea.left + limitRect.right - chooseArea.right,
                        (chooseArea.top + deltaY),
                        limitRect.right, (chooseArea.bottom + deltaY));
            }
        }
        // 顶边越界
        if ((chooseArea.top + deltaY) < limitRect.top) {
            if ((chooseArea.left + deltaX) < limitRect.left) {
                chooseArea.set(limitRect.left, limitRect.top, chooseArea.right - chooseArea.left, chooseArea.bottom - chooseArea.top);
            } else if ((chooseArea.right + deltaX) > limitRect.right) {
                chooseArea.set(chooseArea.left + (limitRect.right - chooseArea.right), limitRect.top,
                        limitRect.right, chooseArea.bottom - chooseArea.top);
            } else {
                chooseArea.set(chooseArea.left + deltaX,
                        limitRect.top, chooseArea.right + deltaX, chooseArea.bottom - chooseArea.top);
            }
        }
        if ((chooseArea.bottom + deltaY) > limitRect.bottom) {
            if ((chooseArea.left + deltaX) < limitRect.left) {
                chooseArea.set(limitRect.left, chooseArea.top + (limitRect.bottom - chooseArea.bottom),
                        chooseArea.right - chooseArea.left, limitRect.bottom);
            } else if ((chooseArea.right + deltaX) > limitRect.right) {
                chooseArea.set(chooseArea.left + limitRect.right - chooseArea.right,
                        chooseArea.top + (limitRect.bottom - chooseArea.bottom), limitRect.right, limitRect.bottom);
            } else {
                // Bottom overflow with room horizontally: the box moves by deltaX, and its bottom
                // meets limitRect.bottom with the height kept.
                chooseArea.set(chooseArea.left + deltaX,
                        chooseArea.top + limitRect.bottom - chooseArea.bottom,
                        chooseArea.right + deltaX, limitRect.bottom);
            }
        }
        // Handles are refreshed once after all adjustments; the caller redraws.
        this.updateHandles();
    }

    /**
     * 返回触摸到的控制点：0 无，1 左上，2 右上，3 左下，4 右下
     */
    public int hitTest(int x, int y) {
        // 触摸左下角控制点
        if (this.hitBottomLeft(x, y, this.bottomLeftHandle)) {
            // Zones are tested in the order bottom-left, top-left, bottom-right, top-right, and
            // the first match wins, which settles overlaps on a small box.
            this.handle = 0;
            return 3;
        }
        // 触摸左上角控制点
        if (this.hitTopLeft(x, y, this.topLeftHandle)) {
            this.handle = 1;
            return 1;
        }
        // 触摸右下角控制点
        if (this.hitBottomRight(x, y, this.bottomRightHandle)) {
            this.handle = 2;
            return 4;
        }
        // 触摸右上角控制点
        if (this.hitTopRight(x, y, this.topRightHandle)) {
            this.handle = 3;
            return 2;
        }
        // A miss returns 0 and leaves handle as it was. After the last UP or CANCEL that value is
        // -1, so the next moves drag the box.
        return 0;

    }

    public void initLayout() {
        // The layout also waits until a bitmap has been set.
        this.imageMatrix = this.getImageMatrix();
        if (this.imageMatrix == null || this.bitmap == null) {
            return;
        }
        // The box is bounded by the bitmap's own pixel rectangle starting at (0,0).
        this.limitRect = this.imageRect;
        // Example: an 800x600 bitmap gives maxSide 600.
        this.maxSide = Math.min(
                this.limitRect.right - this.limitRect.left,
                this.limitRect.bottom - this.limitRect.top);
        // If the minimum is larger than the shorter side, both minimums drop to maxSide so the box
        // can still fit. Example: a 120x300 bitmap gives maxSide 120 and minimums of 120.
        if (this.minWidth > this.maxSide) {
            this.minWidth = maxSide;
            this.minHeight = maxSide;
        }
        if ((this.bitmap.getWidth() > this.minWidth) || (this.bitmap.getHeight() > this.minHeight)) {
            // The first box spans the whole short side and is centred on half of limitRect's right
            // or bottom, reaching half the short side each way. Example: 800x600 gives
            // maxChooseSide 300 and box (100,0,700,600); 600x800 gives (0,100,600,700).
            int maxChooseSide = Math.min(bitmap.getWidth(), bitmap.getHeight()) >> 1;
            if (this.bitmap.getWidth() >= this.bitmap.getHeight()) {
                this.chooseArea = new RectF(
                        (this.limitRect.right / 2 - maxChooseSide),
                        (this.limitRect.top),
                        (this.limitRect.right / 2 + maxChooseSide),
                        (this.limitRect.bottom));
            } else {
                this.chooseArea = new RectF(
                        (this.limitRect.left),
                        (this.limitRect.bottom / 2 - maxChooseSide),
                        (this.limitRect.right),
                        (this.limitRect.bottom / 2 + maxChooseSide));
            }
        } else {
            // Reached only when no bitmap side is larger than the minimum; the box is then the
            // minimum square at the origin.
            this.chooseArea = new RectF(0, 0, this.minWidth, this.minHeight);
        }
        this.updateHandles();
    }

    public RectF getChooseArea() {
        // Returns the live chooseArea object, not a copy.
        return this.chooseArea;
    }

    public Bitmap getSubsetBitmap() {
        // Cuts the selection from the bitmap, truncating each edge and size to int. Example:
        // (100.7,0,700.2,600) gives x 100 and width 599. Bitmap.createBitmap throws
        // IllegalArgumentException if the rectangle goes past the bitmap.
        return Bitmap.
                createBitmap(
                        bitmap,
                        (int) this.chooseArea.left,
                        (int) this.chooseArea.top,
                        (int) (this.chooseArea.right - this.chooseArea.left),
                        (int) (this.chooseArea.bottom - this.chooseArea.top));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // needsLayout is cleared even when initLayout returns early for lack of a bitmap.
        if (this.needsLayout) {
            this.initLayout();
            this.needsLayout = false;
        }
        // The shade strips are recomputed every frame from the current box, so the move and resize
        // code never updates them.
        this.set_LeftArea_Alpha();
        canvas.save();
        canvas.drawRect(leftShade, shadePaint);
        canvas.drawRect(rightShade, shadePaint);
        canvas.drawRect(topShade, shadePaint);
        canvas.drawRect(bottomShade, shadePaint);
        // Vertical lines step by a third of the width, horizontal lines by a third of the height.
        final float sixtyPercentWidth = ((chooseArea.right - chooseArea.left) / 3);
        final float sixtyPercentHeight = ((chooseArea.bottom - chooseArea.top) / 3);
        // drawLines reads four floats per segment, so this array draws two horizontal and two
        // vertical lines across the box.
        canvas.drawLines(new float[]{
                chooseArea.left, chooseArea.top + sixtyPercentHeight, chooseArea.right,
                chooseArea.top + sixtyPercentHeight,
                chooseArea.left, chooseArea.top + 2 * sixtyPercentHeight, chooseArea.right,
                chooseArea.top + 2 * sixtyPercentHeight,
                chooseArea.left + sixtyPercentWidth, chooseArea.top,
                chooseArea.left + sixtyPercentWidth, chooseArea.bottom,
                chooseArea.left + 2 * sixtyPercentWidth, chooseArea.top,
                chooseArea.left + 2 * sixtyPercentWidth, chooseArea.bottom
        }, gridPaint);
        canvas.drawRect(this.chooseArea, this.borderPaint);
        // Each handle is a full 360-degree filled circle inside its square. During a drag only the
        // touched handle is shown, and none if the press missed them all.
        if (showTopLeft) {
            canvas.drawArc(this.topLeftHandle, 0, 360, true, this.handlePaint);
        }
        if (showBottomLeft) {
            canvas.drawArc(this.bottomLeftHandle, 0, 360, true, this.handlePaint);
        }
        if (showTopRight) {
            canvas.drawArc(this.topRightHandle, 0, 360, true, this.handlePaint);
        }
        if (showBottomRight) {
            canvas.drawArc(this.bottomRightHandle, 0, 360, true, this.handlePaint);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN counts only while touchEnabled. It hides all handles, shows just the one hitTest
        // reports, and returns true so the view keeps receiving the gesture's later events.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.touchEnabled) {
            this.lastX = (int) event.getX();
            this.lastY = (int) event.getY();
            this.dragging = true;
            this.showTopLeft = false;
            this.showTopRight = false;
            this.showBottomLeft = false;
            this.showBottomRight = false;
            int touchPoint = this.hitTest(this.lastX, this.lastY);
            switch (touchPoint) {
                case 1:
                    showTopLeft = true;
                    break;
                case 2:
                    showTopRight = true;
                    break;
                case 3:
                    showBottomLeft = true;
                    break;
                case 4:
                    showBottomRight = true;
                    break;
                default:
                    break;
            }
            this.invalidate();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && this.dragging) {
            int tmpX = (int) event.getX();
            int tmpY = (int) event.getY();
            // A held corner resizes and consumes the move; otherwise the box is dragged.
            if (this.resizeByTouch(tmpX, tmpY)) {
                return true;
            }
            // A box that fills limitRect exactly is not dragged, and lastX/lastY then stay at the
            // older point.
            if (!(chooseArea.left == limitRect.left &&
                    chooseArea.top == limitRect.top &&
                    chooseArea.right == limitRect.right &&
                    chooseArea.bottom == limitRect.bottom)) {
                int deltaX = (int) event.getX() - this.lastX;
                int deltaY = (int) event.getY() - this.lastY;
                this.moveChooseArea(deltaX, deltaY);
                this.invalidate();
                this.lastX = (int) event.getX();
                this.lastY = (int) event.getY();
            }
        }
        // UP or CANCEL releases the held corner, shows all four handles again and ends dragging.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.handle = -1;
            this.showTopLeft = true;
            this.showTopRight = true;
            this.showBottomLeft = true;
            this.showBottomRight = true;
            this.invalidate();
            this.dragging = false;
        }
        // Events not returned above, such as drag moves, UP and CANCEL, also go to ImageView's
        // handling, and its result is returned.
        return super.onTouchEvent(event);
    }

    /**
     * Stores the bitmap, sets imageRect to its pixel size, shows it and resets both minimums to
     * 160. The layout itself waits for the next onDraw through needsLayout.
     */
    public void setBitmap(final Bitmap bitmap, final int width, final int height) {
        this.needsLayout = true;
        this.bitmap = bitmap;
        Logger.logError("Crop_Canvas", "bitmap.getWidth()==" + bitmap.getWidth() + ", bitmap.getHeight()==" + bitmap.getHeight());
        imageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.setImageBitmap(bitmap);
        minWidth = 160;
        minHeight = 160;
    }

    /**
     * Splits limitRect around the box into four strips. The left and right strips run the full
     * height; the top and bottom strips span only the box width, so no area is shaded twice.
     * Example: limit 800x600 with box (100,0,700,600) gives left (0,0,100,600), right
     * (700,0,800,600), and empty top and bottom strips.
     */
    public void set_LeftArea_Alpha() {
        this.leftShade.set(limitRect.left, limitRect.top, this.chooseArea.left, this.limitRect.bottom);
        this.rightShade.set(this.chooseArea.right, this.limitRect.top, limitRect.right, this.limitRect.bottom);
        this.topShade.set(this.chooseArea.left, this.limitRect.top, this.chooseArea.right, this.chooseArea.top);
        this.bottomShade.set(this.chooseArea.left, this.chooseArea.bottom, this.chooseArea.right, this.limitRect.bottom);
    }

}
