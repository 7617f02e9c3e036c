/*
 * Posts the home request on a background thread and parses every non-status entry of HD_WALLPAPER
 * into seven lists. Featured, latest and categories are then written to CategoryCache, and all the
 * lists go to the listener on the main thread. Any missing key or bad value throws, which skips
 * the cache write and returns "0" with whatever was already added. onStart runs before the request
 * and onLoaded after it.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.items.Category;
import app.items.Tag;
import app.items.Wallpaper;
import app.listeners.HomeDataListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the home lists from get_home and saves them in CategoryCache for offline use. "1" means the
 * response parsed, "0" that it did not.
 */
public class HomeTask extends AsyncTask<String, String, String> {

    private Context context;
    private HomeDataListener listener;
    private RequestBody request;
    /**
     * The lists are filled on the background thread and handed to the listener only in
     * onPostExecute, after doInBackground has finished with them.
     */
    private ArrayList<Wallpaper> featured = new ArrayList<>(), latest = new ArrayList<>(),
            popular = new ArrayList<>(), recent = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private ArrayList<Tag> tags = new ArrayList<>();

    public HomeTask(Context context, HomeDataListener listener, RequestBody request) {
        this.context = context;
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String jsonResult = RequestUtils.postRequest(AppConfig.serverUrl, request);
            JSONArray jsonArray = new JSONObject(jsonResult).getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject home = jsonArray.getJSONObject(i);
                // Status entries carry no home lists, so they are skipped rather than parsed.
                if (home.has("success")) continue;
                // If several home entries arrive, their lists are appended one after another, not
                // replaced.
                readWalls(home.getJSONArray("featured_wallpaper"), featured);
                readWalls(home.getJSONArray("latest_wallpaper"), latest);
                readWalls(home.getJSONArray("popular_wallpaper"), popular);
                readWalls(home.getJSONArray("recent_wallpapers"), recent);
                JSONArray cats = home.getJSONArray("category");
                for (int j = 0; j < cats.length(); j++) {
                    JSONObject cat = cats.getJSONObject(j);
                    categories.add(new Category(cat.getString("cid"), cat.getString("category_name"),
                            cat.getString("category_image")));
                }
                JSONArray tagArray = home.getJSONArray("wall_tags");
                for (int j = 0; j < tagArray.length(); j++) {
                    JSONObject tag = tagArray.getJSONObject(j);
                    tags.add(new Tag(tag.getString("tid"), tag.getString("tag")));
                }
            }
            // Only featured, latest and categories are cached; popular, recent and tags live only
            // in this result.
            CategoryCache cache = new CategoryCache(context);
            cache.saveWalls("featured", featured);
            cache.saveWalls("latest", latest);
            cache.saveCategories(categories);
            cache.close();
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Appends one Wallpaper per JSON object, with a space in either image URL written as %20 (for
     * example, "a b.jpg" becomes "a%20b.jpg"). The resolution is passed as "". It throws on the
     * first missing key, and any items already appended stay in the list.
     */
    static void readWalls(JSONArray array, ArrayList<Wallpaper> walls) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            walls.add(new Wallpaper(o.getString("id"), o.getString("cid"), o.getString("category_name"),
                    o.getString("wallpaper_image").replace(" ", "%20"),
                    o.getString("wallpaper_image_thumb").replace(" ", "%20"), o.getString("wall_colors"),
                    o.getString("total_views"), o.getString("total_rate"), o.getString("rate_avg"), "",
                    o.getString("wall_tags"), o.getString("wallpaper_type"), o.getBoolean("is_favorite")));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread and passes every list, even when the result is "0".
        listener.onLoaded(result, featured, latest, popular, recent, categories, tags);
        super.onPostExecute(result);
    }
}
