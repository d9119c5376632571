/*
 * Pauses an ImageLoader while a list view moves and resumes it when the list stops, then passes
 * every event on to an optional wrapped listener. The two flags choose whether a touch drag, a
 * fling, or both pause loading.
 */
package com.fc.share.data.image;

import android.widget.AbsListView;

public class PauseOnScrollListener implements AbsListView.OnScrollListener {

    private ImageLoader controller;
    private final AbsListView.OnScrollListener delegate;

    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;


    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this(imageLoader, pauseOnScroll, pauseOnFling, null);
    }

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling, AbsListView.OnScrollListener customListener) {
        this.controller = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        delegate = customListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Idle resumes whatever the flags are, so a pause from either moving state is undone
            // when scrolling stops.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                controller.resume();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (pauseOnScroll) {
                    controller.pause();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if (pauseOnFling) {
                    controller.pause();
                }
                break;
        }
        // The delegate is called after the loader state changes, and a null delegate is allowed.
        if (delegate != null) {
            delegate.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (delegate != null) {
            delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
