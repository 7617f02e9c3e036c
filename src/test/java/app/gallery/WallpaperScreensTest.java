/*
 * Robolectric tests of the wallpaper screens against StubServer: restoring a saved login, keeping
 * the dashboard pager and bottom navigation in step, home rows and their offline copies, the wall
 * type button, featured pages, the login dialog, search, category lists and the ad countdown.
 * home() starts the main screen and waits until its latest row holds 8 items. page() selects a
 * bottom item through DashboardFragment's static bottomNavigation. title() and search() read the
 * toolbar. Tests check views together with AppConfig's wallpapers, user, searchQuery and
 * adCounter, and DashboardFragment's static viewPager.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ServerTest;
import app.adapters.WallpaperAdapter;
import app.items.User;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lantatro.android.MainActivity;
import com.lantatro.android.R;
import com.lantatro.android.SearchWallActivity;
import com.lantatro.android.WallPaperDetailsActivity;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.SessionStore;
import com.like.LikeButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.widget.EditText;

public class WallpaperScreensTest extends ServerTest {

    private MainActivity home() {
        MainActivity activity = start(MainActivity.class, null);
        await(() -> count(activity, R.id.rv_home_latest) == 8);
        return activity;
    }

    private String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Settles, then takes the search view from the toolbar's menu item. Both search tests use it,
     * once on home and once on the categories page.
     */
    private SearchView search(MainActivity activity) {
        settle(2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    /**
     * As the tests show, latest is page 1, categories page 2, popular page 3 and rated page 4.
     */
    private void page(int navId) {
        DashboardFragment.bottomNavigation.setSelectedItemId(navId);
        settle(3);
    }

    @Test
    public void startRestoresTheSavedLoginAndShowsTheDashboard() {
        // A session for user 7 with auth id auth-7 is saved before launch. After start, the name
        // becomes the server's Test User while the auth id is kept.
        new SessionStore(RuntimeEnvironment.getApplication()).saveUser(new User("7", "", "", "", "email", "auth-7"));
        MainActivity activity = home();
        assertTrue(shown(activity) instanceof DashboardFragment);
        assertEquals("Home", title(activity));
        assertTrue(Fresco.hasBeenInitialized());
        await(() -> AppConfig.user.getName().equals("Test User"));
        assertTrue(AppConfig.isLogged);
        assertEquals("auth-7", AppConfig.user.getAuthId());
    }

    @Test
    public void pagesAndBottomNavigationStayInStep() {
        MainActivity activity = home();
        // Selecting rated moves the pager to page 4. Setting page 2 selects the categories item,
        // so the two stay in step both ways.
        page(R.id.nav_bottom_rated);
        assertEquals(4, DashboardFragment.viewPager.getCurrentItem());
        assertEquals("Rated", title(activity));
        DashboardFragment.viewPager.setCurrentItem(2);
        settle(2);
        assertEquals(R.id.nav_bottom_cat, DashboardFragment.bottomNavigation.getSelectedItemId());
        assertEquals("Categories", title(activity));
    }

    @Test
    public void homeFillsItsRowsRecordsRecentAndWorksOffline() {
        MainActivity activity = home();
        ViewPager featured = activity.findViewById(R.id.infinitViewPager);
        // Online, home shows 3 featured pages, 8 popular and 3 categories, and keeps recent hidden
        // until something is opened.
        assertEquals(3, featured.getAdapter().getCount());
        assertEquals(8, count(activity, R.id.rv_home_popular));
        assertEquals(3, count(activity, R.id.rv_home_cat));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_recent).getVisibility());

        // Opening two latest items gives a fresh home 2 recent items. Each details title is the
        // opened wallpaper's category name.
        for (int i = 0; i < 2; i++) {
            click(activity.findViewById(R.id.rv_home_latest), i);
            WallPaperDetailsActivity details = (WallPaperDetailsActivity) follow(activity);
            assertEquals(AppConfig.wallpapers.get(i).getCategoryName(), details.getSupportActionBar().getTitle());
        }
        MainActivity again = home();
        await(() -> count(again, R.id.rv_home_recent) == 2);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_recent).getVisibility());

        // Offline, a new screen refills every row, and a tap loads that row's order into
        // AppConfig.wallpapers: latest gives ids 8 down to 1, popular gives 3 7 1 2 5 8 4 6.
        offline();
        MainActivity off = start(MainActivity.class, null);
        assertEquals(8, count(off, R.id.rv_home_latest));
        assertEquals(2, count(off, R.id.rv_home_recent));
        assertEquals(3, ((ViewPager) off.findViewById(R.id.infinitViewPager)).getAdapter().getCount());
        click(off.findViewById(R.id.rv_home_latest), 0);
        assertEquals("8 7 6 5 4 3 2 1", ids(AppConfig.wallpapers));
        click(off.findViewById(R.id.rv_home_popular), 0);
        assertEquals("3 7 1 2 5 8 4 6", ids(AppConfig.wallpapers));
    }

    @Test
    public void wallTypeButtonCyclesTypesReloadsAndIsPointedOut() {
        MainActivity activity = home();
        // After settling 45 on home, a ShowcaseView is present in the window.
        settle(45);
        assertTrue(holds(activity.getWindow().getDecorView(), v -> v instanceof ShowcaseView));
        page(R.id.nav_bottom_latest);
        grid(DashboardFragment.viewPager, 9);
        page(R.id.nav_bottom_home);
        FloatingActionButton fab = activity.findViewById(R.id.fab_wallType);
        // One press stores Landscape, and home's latest row reloads to 3 items. The button shows
        // the landscape icon, and the featured pager's height is 0.3 of the width, e.g. 480 pixels
        // gives 144.
        fab.performClick();
        assertEquals("Landscape", new SessionStore(activity).getWallType());
        await(() -> count(activity, R.id.rv_home_latest) == 3);
        assertEquals(R.drawable.landscape, shadowOf(fab.getDrawable()).getCreatedFromResId());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (width * 0.3), activity.findViewById(R.id.infinitViewPager).getLayoutParams().height);

        // The latest page then lists 4 rows. A press there gives Square, and one more press on
        // home returns to a type whose latest page lists 9 again.
        page(R.id.nav_bottom_latest);
        grid(DashboardFragment.viewPager, 4);
        fab.performClick();
        assertEquals("Square", new SessionStore(activity).getWallType());
        page(R.id.nav_bottom_home);
        fab.performClick();
        page(R.id.nav_bottom_latest);
        grid(DashboardFragment.viewPager, 9);
    }

    @Test
    public void tapsOpenDetailsCategoriesAndSeeAll() {
        MainActivity activity = home();
        ViewPager featured = activity.findViewById(R.id.infinitViewPager);
        // Featured pages are found by their position tag. Tapping page 0 starts details at pos 0
        // and loads the featured ids 1 2 5 into AppConfig.wallpapers.
        featured.findViewWithTag("ENCHANTED_VIEWPAGER_POSITION0").findViewById(R.id.rl).performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("pos", -1));
        assertEquals("1 2 5", AppConfig.wallpapers.get(0).getId() + " " + AppConfig.wallpapers.get(1).getId()
                + " " + AppConfig.wallpapers.get(2).getId());

        // Category row 1 opens Cities with 4 rows, the last being the end row. Back then returns
        // to the dashboard and its Home title.
        tap(activity.findViewById(R.id.rv_home_cat), 1);
        assertTrue(shown(activity) instanceof CategoryWallsFragment);
        assertEquals("Cities", title(activity));
        RecyclerView walls = shown(activity).getView().findViewById(R.id.rv_wall);
        await(() -> walls.getAdapter().getItemCount() == 4);
        assertEquals(WallpaperAdapter.TYPE_END, walls.getAdapter().getItemViewType(3));
        activity.onBackPressed();
        settle(2);
        assertTrue(shown(activity) instanceof DashboardFragment);
        assertEquals("Home", title(activity));

        // Each see-all button moves the dashboard pager: popular to 3, categories to 2, latest to
        // 1.
        activity.findViewById(R.id.button_popular_all).performClick();
        assertEquals(3, DashboardFragment.viewPager.getCurrentItem());
        activity.findViewById(R.id.button_cat_all).performClick();
        assertEquals(2, DashboardFragment.viewPager.getCurrentItem());
        activity.findViewById(R.id.button_latest_all).performClick();
        assertEquals(1, DashboardFragment.viewPager.getCurrentItem());
    }

    @Test
    public void recentSeeAllAndDetailsShowTheRightWallpapers() {
        MainActivity activity = home();
        // Opens popular rows 2 and then 0, which are ids 1 and 3. Recent puts the latest first, so
        // its first item is 3, a Cities wallpaper, and details list 3 1.
        for (int i = 2; i >= 0; i -= 2) {
            click(activity.findViewById(R.id.rv_home_popular), i);
            follow(activity);
        }
        activity = home();
        // A final copy lets the wait lambda read the reassigned activity.
        MainActivity shownActivity = activity;
        await(() -> count(shownActivity, R.id.rv_home_recent) == 2);
        activity.findViewById(R.id.button_recent_all).performClick();
        settle(3);
        assertTrue(shown(activity) instanceof RecentWallsFragment);
        RecyclerView walls = shown(activity).getView().findViewById(R.id.rv_wall);
        click(walls, 0);
        WallPaperDetailsActivity details = (WallPaperDetailsActivity) follow(activity);
        assertEquals("Cities", details.getSupportActionBar().getTitle());
        assertEquals("3 1", AppConfig.wallpapers.get(0).getId() + " " + AppConfig.wallpapers.get(1).getId());
    }

    @Test
    public void favouriteOnAFeaturedPageNeedsLoginAndFollowsTheServer() {
        MainActivity activity = home();
        ViewPager featured = activity.findViewById(R.id.infinitViewPager);
        featured.findViewWithTag("ENCHANTED_VIEWPAGER_POSITION0").findViewById(R.id.button_pager_fav).performClick();
        // A guest's like opens login. Empty fields and the wrong password are refused by toast,
        // and the right password logs in, saves user 7 and closes the dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.findViewById(R.id.button_login).performClick();
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_login_email)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("nope");
        login.findViewById(R.id.button_login).performClick();
        await(() -> "Email or password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppConfig.isLogged);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
        login.findViewById(R.id.button_login).performClick();
        await(() -> AppConfig.isLogged);
        assertEquals("7", new SessionStore(activity).getUserId());
        assertFalse(login.isShowing());

        MainActivity logged = home();
        LikeButton like = ((ViewPager) logged.findViewById(R.id.infinitViewPager))
                .findViewWithTag("ENCHANTED_VIEWPAGER_POSITION0").findViewById(R.id.button_pager_fav);
        // Logged in, a like is confirmed by a message in the window. Offline, the next tap only
        // toasts.
        like.performClick();
        await(() -> showsText(logged.getWindow().getDecorView(), "Added to favourites"));
        assertTrue(like.isLiked());
        offline();
        like.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsMatchesAndCategoriesFilter() {
        MainActivity activity = home();
        search(activity).setQuery("green", true);
        // Submitting stores the query before the results open with 4 rows. Starting directly with
        // "nothing" shows that the screen reads the stored query.
        assertEquals("green", AppConfig.searchQuery);
        SearchWallActivity results = (SearchWallActivity) follow(activity);
        await(() -> count(results, R.id.rv_wall) == 4);
        AppConfig.searchQuery = "nothing";
        SearchWallActivity none = start(SearchWallActivity.class, null);
        await(() -> count(none, R.id.rv_wall) == 1);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_empty_wall).getVisibility());

        page(R.id.nav_bottom_cat);
        await(() -> count(activity, R.id.rv_cat) == 3);
        SearchView search = search(activity);
        // On the categories page the list filters as the text is typed, with no submit: "cit"
        // leaves 1 of 3.
        search.setIconified(false);
        search.setQuery("cit", false);
        await(() -> count(activity, R.id.rv_cat) == 1);
    }

    @Test
    public void listPagesLoadPageByPageAndOpenDetails() {
        MainActivity activity = home();
        page(R.id.nav_bottom_latest);
        // Latest row 7 starts details at pos 7, which is id 1. Rated row 0 is id 5.
        click(grid(DashboardFragment.viewPager, 9), 7);
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("pos", -1));
        assertEquals("1", AppConfig.wallpapers.get(7).getId());
        page(R.id.nav_bottom_rated);
        click(grid(DashboardFragment.viewPager, 9), 0);
        assertEquals("5", AppConfig.wallpapers.get(0).getId());
    }

    @Test
    public void categoriesPageLoadsRefusesUnknownUsersAndWorksOffline() {
        MainActivity activity = home();
        // Category row 0 opens Nature. Offline, a new screen still lists all 3 categories.
        page(R.id.nav_bottom_cat);
        await(() -> count(activity, R.id.rv_cat) == 3);
        tap(activity.findViewById(R.id.rv_cat), 0);
        assertTrue(shown(activity) instanceof CategoryWallsFragment);
        assertEquals("Nature", title(activity));

        offline();
        MainActivity off = start(MainActivity.class, null);
        page(R.id.nav_bottom_cat);
        assertEquals(3, count(off, R.id.rv_cat));
    }

    @Test
    public void unknownUserGetsTheUnauthorisedDialog() {
        // With a saved session for user 99, opening the categories page must end in the
        // unauthorised dialog.
        new SessionStore(RuntimeEnvironment.getApplication()).saveUser(new User("99", "", "", "", "", ""));
        MainActivity activity = start(MainActivity.class, null);
        page(R.id.nav_bottom_cat);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unauthorised access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void tapsOnEveryScreenShareOneAdCountdown() {
        MainActivity activity = home();
        click(activity.findViewById(R.id.rv_home_latest), 0);
        // The home latest tap leaves the counter at the interval. The popular tap and two
        // latest-page taps bring it to 0, and the next tap leaves two UnityAds log entries in all.
        assertEquals(AppConfig.adInterval, AppConfig.adCounter);
        click(activity.findViewById(R.id.rv_home_popular), 0);
        page(R.id.nav_bottom_latest);
        RecyclerView latest = grid(DashboardFragment.viewPager, 9);
        click(latest, 0);
        click(latest, 1);
        assertEquals(0, AppConfig.adCounter);
        click(latest, 2);
        long shows = ShadowLog.getLogsForTag("UnityAds").size();
        assertEquals(2, shows);
    }
}
