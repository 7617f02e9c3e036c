/*
 * Gets the start signal and then the result, status and message of a user request.
 */
package app.listeners;

public interface AuthListener {

    void onStart();

    void onResult(String result, String status, String message);
}
