/*
 * Posts one rating request on a background thread and reads MSG and rate from each entry of
 * HD_WALLPAPER. The listener's onStart runs first, and onEnd runs on the main thread with the
 * result, message and rating.
 */
package app.tasks;

import android.os.AsyncTask;

import app.listeners.RatingListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks for a rating (get_gif_rate) or sends one (gif_rate). The listener gets "true" with the
 * server's message and rating when the answer parsed, else "false".
 */
public class RatingTask extends AsyncTask<String, String, String> {

    private RatingListener listener;
    private RequestBody request;
    private String message = "";
    /**
     * Stays 0 and "" when the array is empty or parsing fails before the first entry.
     */
    private float rating = 0;

    public RatingTask(RatingListener listener, RequestBody request) {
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
            // When there are several entries, the last one's message and rating are the ones
            // reported.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                message = objJson.getString("MSG");
                // A rate value that is not a number throws here, which turns the result into
                // "false" while keeping any message already read.
                rating = Float.parseFloat(objJson.getString("rate"));
            }
            return "true";
        } catch (Exception e) {
            e.printStackTrace();
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onEnd(result, message, rating);
        super.onPostExecute(result);
    }
}
