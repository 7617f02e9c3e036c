/*
 * Shows a plain list of tag strings, one TextView row per string, in list order.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantatro.android.R;

import java.util.ArrayList;

public class TagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> tags;

    public TagsAdapter(ArrayList<String> tags) {
        this.tags = tags;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Binding casts itemView to TextView, so the root of item_text must be a TextView. The
        // empty anonymous subclass is there because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }
}
