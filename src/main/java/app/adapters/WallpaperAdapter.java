package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.items.Wallpaper;
import app.listeners.PositionClickListener;

import com.lantatro.android.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A grid of wallpapers or GIFs. A null item is an ad row; after showEnd() the grid ends with a
 * footer. Clicks report the grid position, ad rows included.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_WALL = 0, TYPE_AD = 1, TYPE_END = 1000;
    private Context context;
    private ArrayList<Wallpaper> items;
    private PositionClickListener listener;
    private boolean end;

    public WallpaperAdapter(Context context, ArrayList<Wallpaper> items, PositionClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_WALL) {
            TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
            text.setText(viewType == TYPE_AD ? R.string.ad : R.string.no_more);
            return new RecyclerView.ViewHolder(text) {
            };
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_wall, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPositionClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_WALL) {
            Picasso.get().load(items.get(position).getThumbUrl()).placeholder(R.drawable.placeholder_wall)
                    .tag(context).into((ImageView) holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (end ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? TYPE_END : items.get(position) == null ? TYPE_AD : TYPE_WALL;
    }

    public boolean isAdItem(int position) {
        return getItemViewType(position) == TYPE_AD;
    }

    /** Ends the grid with the footer that says there is no more. */
    public void showEnd() {
        if (!end) {
            end = true;
            notifyItemInserted(items.size());
        }
    }

    /** The index in the wallpapers alone (ad rows left out) of the item at this grid position. */
    public int getWallpaperIndex(int position, ArrayList<Wallpaper> wallpapers) {
        return wallpapers.indexOf(items.get(position));
    }

    /** Stops the image loads this grid started. */
    public void release() {
        Picasso.get().cancelTag(context);
        listener = null;
    }
}
