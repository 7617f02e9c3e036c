/*
 * Fetches the user's profile from the server in the background, replaces the global AppConfig.user
 * with a User built from it, then reports the status to an AuthListener. The message passed to
 * onResult is never read from the response, so it stays empty.
 */
package app.tasks;

import android.os.AsyncTask;

import app.items.User;
import app.listeners.AuthListener;

import com.lantatro.utils.AppConfig;
import com.lantatro.utils.RequestUtils;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoTask extends AsyncTask<String, String, String> {

    private AuthListener listener;
    private RequestBody request;
    private String status = "0";
    private String message = "";

    public UserInfoTask(AuthListener listener, RequestBody request) {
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
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                status = objJson.getString("success");
                String userId = objJson.getString("user_id");

                if (userId != null) {
                    String userName = objJson.getString("name");
                    String userEmail = objJson.getString("email");
                    String userPhone = objJson.getString("phone");

                    // keep the fields the profile response does not return
                    String authId = AppConfig.user.getAuthId();
                    // AppConfig.user must already be set. If it is null, these reads throw and the
                    // task reports "0" without replacing the user.
                    String loginType = AppConfig.user.getLoginType();
                    // Note the constructor order: the login type comes before the auth id.
                    AppConfig.user = new User(userId, userName, userEmail, userPhone, loginType, authId);

                } else {
                    status = "0";
                }
            }
            // Each entry rebuilds the user, so with several entries the last one wins.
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
