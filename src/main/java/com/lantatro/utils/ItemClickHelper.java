/*
 * Detects taps on a RecyclerView's children and reports the tapped child with its adapter
 * position.
 */
package com.lantatro.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on a RecyclerView's item into onItemClick(view, position).
 */
public class ItemClickHelper implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener listener;
    private GestureDetector detector;

    public ItemClickHelper(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Because onSingleTapUp returns true, the detector's onTouchEvent reports true only for
        // the lift that ends a short tap. It reports false for the down, for moves and for long
        // presses.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Events reach this before the children. Returning true on the tap's lift takes the
        // gesture away, so the child gets a cancel instead of the lift.
        if (child != null && detector.onTouchEvent(e)) {
            // The position can be NO_POSITION (-1) when the child is being removed or the adapter
            // has changed since the last layout.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
