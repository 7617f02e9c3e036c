/*
 * Posts an auth request to the server off the main thread and reports the outcome to a
 * UserListener. onStart runs before the request, then onResult runs on the main thread with the
 * result code, status, message and user fields.
 */
package app.tasks;

import android.os.AsyncTask;

import app.listeners.UserListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthUserTask extends AsyncTask<String, String, String> {

    private UserListener listener;
    private RequestBody request;
    private String status = "0";
    private String message = "";
    private String userId = "";
    private String name = "";
    private String email = "";
    private String authId = "";

    public AuthUserTask(UserListener listener, RequestBody request) {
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
            // Each array entry overwrites status and message, so the last entry wins. The user
            // fields are read only from entries that carry user_id.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                status = objJson.getString("success");
                message = objJson.getString("MSG");
                if(objJson.has("user_id")) {
                    userId = objJson.getString("user_id");
                    name = objJson.getString("name");
                    authId = objJson.getString("auth_id");
                    email = objJson.getString("email");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            // Any network or parse failure returns "0". Fields set before the failure are still
            // passed on, and the rest keep their defaults.
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, status, message, userId, name, email, authId);
        super.onPostExecute(result);
    }
}
