/*
 * Gets the start signal, then the result, status, message and parsed categories.
 */
package app.listeners;

import app.items.Category;

import java.util.ArrayList;

public interface CategoryListener {

    void onStart();

    void onResult(String result, String status, String message, ArrayList<Category> categories);
}
