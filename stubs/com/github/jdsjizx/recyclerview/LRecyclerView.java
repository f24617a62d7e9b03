// Stands in for LRecyclerView (com.github.jdsjizx.recyclerview), a pull-to-refresh RecyclerView that no
// reachable registry serves. Only the members the app calls; a pull is made by calling refresh().
package com.github.jdsjizx.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.widget.loadmore.RefreshListener;

public class LRecyclerView extends RecyclerView {

    private boolean pullRefreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private int refreshProgressStyle;
    private boolean refreshing;
    private RefreshListener refreshListener;

    public LRecyclerView(Context context) {
        this(context, null);
    }

    public LRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setRefreshProgressStyle(int style) {
        refreshProgressStyle = style;
    }

    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * What a completed pull does: the header shows refreshing and the listener is called. Nothing
     * happens while pull refresh is off or a refresh is still showing.
     */
    public void refresh() {
        if (!pullRefreshEnabled || refreshing) {
            return;
        }
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    // Ends the refresh that a pull started; pageSize is what the load brought.
    public void refreshComplete(int pageSize) {
        // Only the flag is cleared and pageSize is ignored; this stub draws no refresh header or
        // load-more footer, unlike the library's view.
        refreshing = false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
