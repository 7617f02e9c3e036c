/*
 * Reports the position that was clicked in a RecyclerView adapter.
 */
package app.listeners;

public interface PositionClickListener {

    void onPositionClick(int position);
}
