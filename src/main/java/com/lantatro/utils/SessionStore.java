/*
 * Wraps the "session" preferences, which hold a wall type that defaults to "Portrait" and the six
 * fields of a saved User.
 */
package com.lantatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.items.User;

/**
 * Keeps the chosen wall type and the logged-in user between runs.
 */
public class SessionStore {

    private SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getWallType() {
        return prefs.getString("wall_type", "Portrait");
    }

    public void setWallType(String type) {
        // apply() returns before the write reaches disk, but later reads in the same process
        // already see the new value.
        prefs.edit().putString("wall_type", type).apply();
    }

    public String getUserId() {
        return prefs.getString("user_id", "");
    }

    public void saveUser(User user) {
        // All six fields are written in one edit, so they are stored together.
        prefs.edit().putString("user_id", user.getId()).putString("name", user.getName())
                .putString("email", user.getEmail()).putString("phone", user.getPhone())
                .putString("login_type", user.getLoginType()).putString("auth_id", user.getAuthId())
                .apply();
    }

    /** The saved user, or null when nobody is logged in. */
    public User getUser() {
        // An empty user id marks no session, so a user saved with an empty id also reads back as
        // null.
        if (getUserId().isEmpty()) return null;
        return new User(getUserId(), prefs.getString("name", ""), prefs.getString("email", ""),
                prefs.getString("phone", ""), prefs.getString("login_type", ""),
                prefs.getString("auth_id", ""));
    }
}
