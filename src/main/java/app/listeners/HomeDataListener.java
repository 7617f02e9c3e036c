/*
 * Gets the start signal, then the result code ("1" parsed, "0" failed) and every home list. The
 * lists may be partly filled when parsing fails.
 */
package app.listeners;

import app.items.Category;
import app.items.Tag;
import app.items.Wallpaper;

import java.util.ArrayList;

public interface HomeDataListener {

    void onStart();

    void onLoaded(String result, ArrayList<Wallpaper> featured, ArrayList<Wallpaper> latest,
                  ArrayList<Wallpaper> popular, ArrayList<Wallpaper> recent,
                  ArrayList<Category> categories, ArrayList<Tag> tags);
}
