/*
 * Gets the start signal, then the result, status, message and user fields.
 */
package app.listeners;

public interface UserListener {

    void onStart();

    void onResult(String result, String status, String message, String userId, String name,
                  String email, String authId);
}
