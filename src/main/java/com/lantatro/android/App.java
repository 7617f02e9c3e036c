/*
 * Sets up the whole process when it starts, before any activity runs: it stores the server URL in
 * AppConfig, initializes Fresco and installs a Picasso singleton built for this application.
 */
package com.lantatro.android;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lantatro.utils.AppConfig;
import com.squareup.picasso.Picasso;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every task posts to AppConfig.serverUrl, so it has to be set before any screen starts a
        // request.
        AppConfig.serverUrl = getString(R.string.server_url);
        Fresco.initialize(this);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // a Picasso made earlier in this process stays in use
        }
    }
}
