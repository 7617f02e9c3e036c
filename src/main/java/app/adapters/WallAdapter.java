/*
 * Shows one row of wallpaper thumbnails in which every cell has a fixed size set by the wall type.
 * Each holder is sized when it is created, and binding only loads the thumbnail with Picasso. A
 * click reports the holder's adapter position to the PositionClickListener, and the caller maps it
 * back to its own list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.items.Wallpaper;
import app.listeners.PositionClickListener;

import com.lantatro.android.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One home row of wallpapers, each sized for the wall type.
 */
public class WallAdapter extends RecyclerView.Adapter<WallAdapter.Holder> {

    private Context context;
    private String wallType;
    private ArrayList<Wallpaper> walls;
    private PositionClickListener listener;

    public WallAdapter(Context context, String wallType, ArrayList<Wallpaper> walls, PositionClickListener listener) {
        this.context = context;
        this.wallType = wallType;
        this.walls = walls;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;

        Holder(View view) {
            super(view);
            // item_wall's root view is the ImageView itself, so it is cast without a lookup.
            image = (ImageView) view;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_wall, parent, false);
        float dp = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp and are converted with the screen density. "Landscape" gives 160x90,
        // "Square" 120x120, and any other value 100x160. For example, Landscape on a density of
        // 2.0 gives 320x180 pixels.
        int width = wallType.equals("Landscape") ? 160 : wallType.equals("Square") ? 120 : 100;
        int height = wallType.equals("Landscape") ? 90 : wallType.equals("Square") ? 120 : 160;
        view.setLayoutParams(new RecyclerView.LayoutParams((int) (width * dp), (int) (height * dp)));
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is created, so
                // the reported index follows the holder as it is rebound to other items.
                listener.onPositionClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Picasso.get().load(walls.get(position).getThumbUrl()).placeholder(R.drawable.placeholder_wall).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return walls.size();
    }
}
