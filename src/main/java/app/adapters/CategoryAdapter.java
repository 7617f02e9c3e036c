/*
 * Shows a list of categories, each with its name and a Picasso-loaded image, and filters them by
 * name. The full list and the shown list start as the same object. The Filter builds a new list
 * from the full one, and publishResults swaps it in as the shown list. Binding, the item count and
 * getCategoryId all read the shown list, so a position always refers to what is on screen.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.items.Category;

import com.lantatro.android.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Categories with their name and image; the filter keeps those whose name holds the text typed.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> implements Filterable {

    private Context context;
    /**
     * categories is the full list and is only ever read; shown is what binding reads, and it is
     * replaced wholesale by each filter result.
     */
    private ArrayList<Category> categories, shown;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
        this.shown = categories;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_cat);
            name = view.findViewById(R.id.tv_cat);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A Picasso load into a recycled holder replaces the earlier request for that ImageView,
        // and the placeholder shows until the image arrives.
        holder.name.setText(shown.get(position).getName());
        Picasso.get().load(shown.get(position).getImage()).placeholder(R.drawable.placeholder_wall).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /** The id of the category shown at this position. */
    public String getCategoryId(int position) {
        // Reads the shown list, so once a filter is applied position 0 is the first match, not the
        // first category.
        return shown.get(position).getId();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                ArrayList<Category> found = new ArrayList<>();
                // Matching ignores case and scans the full list, so a shorter query can bring back
                // items that an earlier query hid. An empty query matches every name, because
                // contains("") is true, and this restores the full list.
                for (Category category : categories) {
                    if (category.getName().toLowerCase().contains(text.toString().toLowerCase())) found.add(category);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // publishResults runs on the main thread, after performFiltering has finished on
                // the Filter's worker thread, so shown is only replaced where binding reads it.
                shown = (ArrayList<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
