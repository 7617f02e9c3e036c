/*
 * Gathers helpers that screens share around one Context. It builds POST forms for the backend's
 * method-named API, checks connectivity, shows dialogs, toasts and snackbars, reads screen metrics
 * and formats counts. The login dialog ties several of these together. It validates the input,
 * checks the network and sends a "user_login" form through AuthUserTask. On success it sets
 * AppConfig.user and isLogged and saves the user with SessionStore. getActivity needs the context
 * to be an Activity, and openItem needs the listener from the two-argument constructor.
 */
package com.lantatro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.lantatro.android.R;

import app.items.User;
import app.listeners.CategoryClickListener;
import app.listeners.UserListener;
import app.tasks.AuthUserTask;

import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * What the screens share: requests to the backend, the network check, dialogs and the login.
 */
public class ApiClient {

    private Context context;
    /**
     * Only the two-argument constructor sets this, and openItem needs it.
     */
    private CategoryClickListener listener;

    public ApiClient(Context context) {
        this.context = context;
    }

    public ApiClient(Context context, CategoryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A form with the method's name, the page and twelve arguments, arg1 to arg12, whose meaning
     * each method sets.
     */
    public RequestBody getAPIRequest(String method, int page, String... args) {
        // Fields go in the order method_name, page, then arg1 upward. With page 2 and args ("a",
        // "b"), the form is method_name, page=2, arg1=a, arg2=b. Numbering follows array position,
        // so callers pass empty strings to keep later arguments in their places.
        FormBody.Builder form = new FormBody.Builder()
                .add("method_name", method)
                .add("page", String.valueOf(page));
        for (int i = 0; i < args.length; i++) {
            form.add("arg" + (i + 1), args[i]);
        }
        return form.build();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, and that counts as offline.
        return info != null && info.isConnected();
    }

    /** Hands a click to the listener given to the constructor. */
    public void openItem(int position, String type) {
        listener.onClick(position, type);
    }

    public Activity getActivity() {
        // The cast fails with ClassCastException when the client was built from a context that is
        // not an Activity, such as the Application.
        return (Activity) context;
    }

    public void showErrorDialog(String title, String message) {
        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /** There is no banner SDK, so the banner's place stays empty. */
    public void showBannerAd(LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    /** The login dialog: it refuses empty fields and logs in through AuthUserTask. */
    public void openLogin() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_login);
        final EditText email = dialog.findViewById(R.id.et_login_email);
        final EditText password = dialog.findViewById(R.id.et_login_password);
        Button login = dialog.findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed, but the password is sent exactly as typed, spaces
                // included.
                String mail = email.getText().toString().trim();
                String pass = password.getText().toString();
                // Both checks run before any request, so an empty field or a missing network never
                // reaches the server.
                if (mail.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.enter_login), Toast.LENGTH_SHORT).show();
                } else if (!isNetworkAvailable()) {
                    Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
                } else {
                    new AuthUserTask(new UserListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(String result, String status, String message, String userId,
                                             String name, String userEmail, String authId) {
                            // A result other than "1" is shown as no server connection. The login
                            // counts only when status is also "1". Otherwise the dialog stays open
                            // and shows the server's message, so the user can try again.
                            if (result.equals("1") && status.equals("1")) {
                                // The phone is left empty and the login type is fixed to "email".
                                AppConfig.user = new User(userId, name, userEmail, "", "email", authId);
                                AppConfig.isLogged = true;
                                // Saving the user lets SessionStore.getUser restore the login on a
                                // later run.
                                new SessionStore(context).saveUser(AppConfig.user);
                                dialog.dismiss();
                            }
                            Toast.makeText(context, result.equals("1") ? message
                                    : context.getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                        }
                    }, getAPIRequest("user_login", 0, mail, pass, "", "", "", "", "", "", "", "", "", "")).execute();
                }
            }
        });
        dialog.show();
    }

    public int getScreenWidth() {
        // The width is in pixels, not dp, and so is the height below.
        return displayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /** The backend serves one size of each image, whatever screen asks for it. */
    public String getImageUrl(String url, String sizeKey) {
        return url;
    }

    /** Lets the screen draw the status bar's colour itself. */
    public void setupWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /** 950 stays "950", 1234 becomes "1.2K", 2500000 becomes "2.5M". */
    public String formatNumber(double number) {
        // The cast drops the fraction, so 999.9 becomes "999".
        if (number < 1000) return String.valueOf((long) number);
        // Locale.US keeps the decimal point a dot whatever the device's locale. Rounding to one
        // decimal can reach the next unit: 999999 gives "1000.0K", not "1.0M".
        if (number < 1000000) return String.format(Locale.US, "%.1fK", number / 1000);
        return String.format(Locale.US, "%.1fM", number / 1000000);
    }

    public GradientDrawable createButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is in pixels, not dp, so the corners look smaller on denser screens.
        drawable.setCornerRadius(24);
        return drawable;
    }
}
