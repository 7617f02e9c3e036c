/*
 * Gets the start signal, then one page of wallpapers along with the total count num.
 */
package app.listeners;

import app.items.Wallpaper;

import java.util.ArrayList;

public interface ListListener {

    void onStart();

    void onResult(String result, String status, String message, ArrayList<Wallpaper> wallpapers, int num);
}
