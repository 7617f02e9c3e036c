/*
 * Sends form POSTs through one shared OkHttp client, with 15 s to connect and 30 s to read, and
 * turns every failure into null.
 */
package com.lantatro.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestUtils {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * POSTs the body and returns the answer's text, or null when the request fails.
     */
    public static String postRequest(String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        // execute() blocks, so callers must run off the main thread. The body text is returned
        // whatever the HTTP status.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
