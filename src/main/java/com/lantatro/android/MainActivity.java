/*
 * Hosts the app's screens: a toolbar with a drawer toggle, and R.id.frame_layout holding either
 * the dashboard or the GIF tabs. Each drawer choice clears the back stack and replaces the
 * fragment. A saved session restores AppConfig.user and sends a profile request whose result is
 * ignored. A back-stack listener sets the title from the dashboard's bottom navigation whenever
 * the stack becomes empty.
 */
package com.lantatro.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.gallery.DashboardFragment;
import app.gallery.GifTabsFragment;
import app.items.User;
import app.listeners.AuthListener;
import app.tasks.UserInfoTask;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.SessionStore;

/**
 * The launcher: a toolbar as action bar, R.id.frame_layout holding the wallpapers
 * (DashboardFragment) or the GIFs (GifTabsFragment), chosen in the navigation drawer.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The two strings are the descriptions for opening and closing the drawer; syncState then
        // shows the toggle icon for the current drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.wallpapers, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigation = findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Only the GIFs item is told apart; every other drawer item opens the dashboard.
                if (item.getItemId() == R.id.nav_gifs) {
                    show(new GifTabsFragment(), getString(R.string.gifs));
                } else {
                    show(new DashboardFragment(), getString(R.string.home));
                }
                drawer.closeDrawers();
                return true;
            }
        });

        User saved = new SessionStore(this).getUser();
        // With no saved user, AppConfig.user keeps whatever value it already had.
        if (saved != null) {
            AppConfig.user = saved;
            AppConfig.isLogged = true;
            // The listener does nothing, so the result of this profile request never reaches this
            // screen.
            new UserInfoTask(new AuthListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String status, String message) {
                }
            }, new ApiClient(this).getAPIRequest("user_profile", 0, "", "", "", "", "", "", "", "", "", "",
                    saved.getId(), "")).execute();
        }
        // On recreation the fragment manager restores the fragment that was shown, so the
        // dashboard is added only on first creation.
        if (savedInstanceState == null) show(new DashboardFragment(), getString(R.string.home));
        // Back from a category or the recent list: the title names the dashboard page again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                BottomNavigationView pages = DashboardFragment.bottomNavigation;
                // pages is a static field that stays null until a DashboardFragment sets it, so
                // the title is only restored after a dashboard exists.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && pages != null) {
                    getSupportActionBar().setTitle(pages.getMenu().findItem(pages.getSelectedItemId()).getTitle());
                }
            }
        });
    }

    private void show(Fragment fragment, String title) {
        // Pops every back-stack entry first, so category or recent pages opened under the old
        // fragment do not come back on Back.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment).commit();
        getSupportActionBar().setTitle(title);
    }
}
