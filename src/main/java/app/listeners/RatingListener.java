/*
 * Gets the start signal, then the result, message and rating value.
 */
package app.listeners;

public interface RatingListener {

    void onStart();

    void onEnd(String result, String message, float rating);
}
