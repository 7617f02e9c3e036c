/*
 * Watches a grid's scrolling and asks for the next page when the last item comes into view.
 */
package com.lantatro.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the list is scrolled to its end and has grown since.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private GridLayoutManager manager;
    private int page = 1;
    private int lastCount = 0;

    public EndlessScrollListener(GridLayoutManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int count = manager.getItemCount();
        // The count must have grown since the last call, so repeated scroll events at the end, or
        // an empty last page, do not ask again. page starts at 1, so the first call asks for page
        // 2.
        if (count > lastCount && manager.findLastVisibleItemPosition() >= count - 1) {
            lastCount = count;
            page++;
            onLoadMore(page, count);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
