/*
 * Connects ItemTouchHelper gestures to the adapter. A vertical drag becomes a move between two
 * adapter positions, and a horizontal swipe becomes a dismissal of one position. Whether a move is
 * accepted is whatever onItemMove returns.
 */
package com.zenmedor.tvguide.common;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.tvguide.adapter.NowPlayingAdapter;

/** Lets the favorites list be reordered by dragging a row up or down and a row be swiped away. */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final NowPlayingAdapter adapter;

    public SwipeCallback(NowPlayingAdapter adapter) {
        // Drags go up or down and swipes go left or right; both swipe directions end in the same
        // dismissal, since direction is not read.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
