/*
 * Posts one request and reads the HD_WALLPAPER array on a background thread. Each entry is either
 * a status entry (with "success" and "MSG") or a category. The parsed categories go to
 * CategoryCache unless the status is "-1", and the listener gets the outcome on the main thread.
 * onStart runs before the request, and onResult runs once after it.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.items.Category;
import app.listeners.CategoryListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the categories and saves them in CategoryCache for offline use. Entries with "success"
 * carry the status and message instead of a category.
 */
public class CategoriesTask extends AsyncTask<String, String, String> {

    private Context context;
    private CategoryListener listener;
    private RequestBody request;
    /**
     * Stays "0" unless a status entry is present; if there are several, the last one wins.
     */
    private String status = "0";
    private String message = "";
    private ArrayList<Category> categories = new ArrayList<>();

    public CategoriesTask(Context context, CategoryListener listener, RequestBody request) {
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
                JSONObject objJson = jsonArray.getJSONObject(i);
                if (objJson.has("success")) {
                    status = objJson.getString("success");
                    message = objJson.getString("MSG");
                } else {
                    categories.add(new Category(objJson.getString("cid"), objJson.getString("category_name"),
                            objJson.getString("category_image")));
                }
            }
            // The cache is written whenever the status is not "-1", even when no categories came
            // back.
            if (!status.equals("-1")) {
                CategoryCache cache = new CategoryCache(context);
                cache.saveCategories(categories);
                cache.close();
            }
            // "1" only means the response parsed; a "-1" status still returns "1", so the listener
            // has to check status as well.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread and passes whatever was collected: with result "0", categories
        // may hold the entries that were read before the failure.
        listener.onResult(result, status, message, categories);
        super.onPostExecute(result);
    }
}
