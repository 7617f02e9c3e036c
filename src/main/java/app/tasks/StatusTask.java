/*
 * Runs one server request off the main thread and reports its outcome through an AuthListener,
 * passing the parsed success status and the MSG text along with a result code.
 */
package app.tasks;

import android.os.AsyncTask;

import app.listeners.AuthListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask extends AsyncTask<String, String, String> {

    private AuthListener listener;
    private RequestBody request;
    private String status = "0";
    private String message = "";

    public StatusTask(AuthListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String[] params) {
        try {
            String jsonResult = RequestUtils.postRequest(AppConfig.serverUrl, request);
            JSONObject mainObject = new JSONObject(jsonResult);
            JSONArray jsonArray = mainObject.getJSONArray("HD_WALLPAPER");
            // Status and message come from the last entry of HD_WALLPAPER. A missing key throws,
            // so the result becomes "0" along with whatever was read before.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                status = objJson.getString("success");
                message = objJson.getString("MSG");
            }
            // A result of "1" means the response parsed, not that the server reported success;
            // callers must check status.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, status, message);
        super.onPostExecute(result);
    }
}
