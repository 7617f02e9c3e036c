/*
 * Loads a list of wallpapers from the server in the background and hands them to a ListListener,
 * together with a status, a message and a count. Entries of the response array that lack a success
 * key become Wallpaper objects; an entry that has one carries the status and message instead.
 */
package app.tasks;

import android.os.AsyncTask;

import app.items.Wallpaper;
import app.listeners.ListListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperListTask extends AsyncTask<String, String, String> {

    private ListListener listener;
    private RequestBody request;
    private String status = "0";
    private String message = "";
    /**
     * Stays -1 until an entry carries num; when several do, the last value is kept.
     */
    private int num = -1;
    private ArrayList<Wallpaper> wallpapers;

    public WallpaperListTask(ListListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
        wallpapers = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String[] params) {
        String jsonResult = RequestUtils.postRequest(AppConfig.serverUrl, request);
        try {
            JSONObject mainObject = new JSONObject(jsonResult);
            JSONArray jsonArray = mainObject.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                if (!objJson.has("success")) {
                    // A num that is not a whole number makes parseInt throw, so the task returns
                    // "0".
                    if(objJson.has("num")) num = Integer.parseInt(objJson.getString("num"));
                    String wId = objJson.getString("id");
                    String cId = objJson.getString("cid");
                    String cName = objJson.getString("category_name");
                    // Spaces in image paths are encoded as %20; this code passes all other
                    // characters through unchanged.
                    String imgUrl = objJson.getString("wallpaper_image").replace(" ", "%20");
                    String imgThumbUrl = objJson.getString("wallpaper_image_thumb").replace(" ", "%20");
                    String totalViews = objJson.getString("total_views");
                    String totalRate = objJson.getString("total_rate");
                    String rateAvg = objJson.getString("rate_avg");
                    String tags = objJson.getString("wall_tags");
                    String wallType = objJson.getString("wallpaper_type");
                    String wallColors = objJson.getString("wall_colors");
                    boolean isFav = objJson.getBoolean("is_favorite");

                    // The empty string fills the tenth constructor argument, which this response
                    // does not supply.
                    Wallpaper wallpaper = new Wallpaper(wId, cId, cName, imgUrl, imgThumbUrl, wallColors,
                            totalViews, totalRate, rateAvg, "", tags, wallType, isFav);
                    wallpapers.add(wallpaper);
                } else {
                    status = objJson.getString("success");
                    message = objJson.getString("MSG");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure, the wallpapers read before it are still delivered along with
            // result "0", so a listener should not trust the list unless the code is "1".
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, status, message, wallpapers, num);
        super.onPostExecute(result);
    }
}
