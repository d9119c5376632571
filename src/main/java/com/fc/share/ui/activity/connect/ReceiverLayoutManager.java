/*
 * Lays out up to nine receiver items at fixed positions inside a RelativeLayout. The positions
 * come from a 720-wide reference table scaled to the screen width. The arrays items and
 * slotOccupied are indexed by slot and kept in step: a slot holds a view exactly when its flag is
 * 1. refresh first drops views whose SSID is no longer in the scan results, then gives each unseen
 * SSID a random free slot. clearItems resets everything.
 */
package com.fc.share.ui.activity.connect;

import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.widget.RelativeLayout;

import com.fc.share.data.AppState;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class ReceiverLayoutManager {

    private ScanApActivity activity;
    private RelativeLayout container;
    /**
     * Set and cleared within the same refresh call, so it only blocks a nested refresh made while
     * one is running.
     */
    private boolean refreshing;

    /**
     * items[i] is the view placed at slot i, or null when the slot is free.
     */
    private ReceiverItem[] items;

    private int itemWidth;
    private int itemHeight;

    /**
     * Slot positions on a 720-unit reference layout, scaled by screenWidth / 720 in the constructor.
     */
    private Point[] basePoints = new Point[]{
            new Point(89, 26),
            new Point(291, 96),
            new Point(480, 68),
            new Point(89, 254),
            new Point(290, 321),
            new Point(442, 266),
            new Point(27, 432),
            new Point(232, 492),
            new Point(516, 445),

    };
    private int[] slotOccupied = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

    private Point[] slotPoints;

    public ReceiverLayoutManager(ScanApActivity activity,
                                 RelativeLayout container) {
        this.container = container;
        this.activity = activity;

        this.items = new ReceiverItem[9];

        itemWidth = ShareUtil.dpToPx(activity.getApplicationContext(), 58.0F);
        itemHeight = ShareUtil.dpToPx(activity.getApplicationContext(), 80.0F);

        // 缩放
        float scale = AppState.screenWidth / 720f;
        // For example, screenWidth 1080 gives scale 1.5, so (89, 26) becomes (133, 39). Fractions
        // are truncated by the int cast.
        slotPoints = new Point[9];
        for (int i = 0; i < slotPoints.length; i++) {
            slotPoints[i] = new Point();
            slotPoints[i].x = (int) (basePoints[i].x * scale);
            slotPoints[i].y = (int) (basePoints[i].y * scale);
        }
    }

    /**
     * Math.random() is below 1, so the result lies in 0 to totalNum - 1. With 4 free slots and a
     * random value of 0.9, it picks index 3.
     */
    private int pickRandomSlot(int totalNum) {
        if (totalNum == 1) {
            return 0;
        }
        return (int) (Math.random() * totalNum);
    }

    /**
     * 去除 过期 item
     */
    private void removeStaleItems(List<ScanResult> results) {
        // Matching is by SSID string equality. An empty slot also has its flag reset, which
        // resyncs slotOccupied with items.
        int totalNum = results.size();
        for (int i = 0; i < 9; i++) {
            ReceiverItem curItem = items[i];
            if (curItem == null) {
                slotOccupied[i] = 0;
                continue;
            }
            boolean isContain = false;
            for (int j = 0; j < totalNum; j++) {
                ScanResult result = results.get(j);
                if (result.SSID.equals(curItem.scanResult.SSID)) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                container.removeView(curItem);
                items[i] = null;
                slotOccupied[i] = 0;
            }
        }
    }

    /**
     * 添加新的 Item
     */
    private void addNewItems(List<ScanResult> results) {
        if (results == null || results.size() <= 0) {
            return;
        }
        // First pass: keep only results whose SSID is not already shown, so existing items keep
        // their positions across refreshes.
        List<ScanResult> toAddSSIDs = new ArrayList<>();
        for (ScanResult result : results) {
            boolean isContain = false;
            for (int i = 0; i < 9; i++) {
                ReceiverItem curItem = items[i];
                if (curItem == null) {
                    continue;
                }
                if (result.SSID.equals(curItem.scanResult.SSID)) {
                    isContain = true;
                    break;
                }

            }
            if (!isContain) {
                toAddSSIDs.add(result);
            }
        }
        // Slot indices are stored as strings and parsed back below. Removing the picked entry
        // keeps any slot from being used twice in one call.
        ArrayList<String> freeSlots = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (slotOccupied[i] == 0) {
                freeSlots.add("" + i);
            }
        }
        int size = toAddSSIDs.size();
        for (int i = 0; i < size; i++) {
            ScanResult result = toAddSSIDs.get(i);
            // Each new result takes one free slot, so new results must not outnumber the free
            // slots. With none left, freeSlots.get(0) throws.
            int slotIndex = pickRandomSlot(freeSlots.size());
            int poIndex = Integer.valueOf(freeSlots.get(slotIndex));
            freeSlots.remove(slotIndex);
            Logger.logError("tag", " po-->" + poIndex);
            slotOccupied[poIndex] = 1;
            Point point = slotPoints[poIndex];
            ReceiverItem item = new ReceiverItem(activity);
            item.setData(result);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins place the item's top-left corner at the scaled slot point relative to the
            // container.
            params.leftMargin = point.x;
            params.topMargin = point.y;

            container.addView(item, params);
            items[poIndex] = item;
        }
    }

    /**
     * 清除
     */
    public void clearItems() {
        // removeAllViews removes every child of the container, not only items placed here, and
        // both arrays go back to all-free.
        container.removeAllViews();
        for (int i = 0; i < 9; i++) {
            items[i] = null;
            slotOccupied[i] = 0;
        }
    }

    /**
     * 刷新
     */
    public void refresh(List<ScanResult> results) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        Logger.logError("tag", "recv aps refresh ui");
        // Stale items are removed first so their freed slots are available to the new results
        // added next.
        removeStaleItems(results);
        addNewItems(results);
        refreshing = false;
    }
}
