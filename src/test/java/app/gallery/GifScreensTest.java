/*
 * Robolectric tests that drive the GIF section against StubServer: the drawer switch and GIF tabs,
 * then the details screen's save, share, set-as-wallpaper, rate, favourite and report actions,
 * search, and the ad countdown. Most tests chain the private helpers. gifs() opens the GIF tabs,
 * loaded() waits for the shown tab's grid to reach a row count, details() taps a row and follows
 * the started screen, and snack() waits for a message in the window. Assertions read views and
 * also shared static state: AppConfig's gifList, user and adCounter, and StubServer's cutGifs and
 * reports.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ServerTest;
import app.adapters.WallpaperAdapter;
import app.items.User;
import app.items.Wallpaper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.lantatro.android.GIFsDetailsActivity;
import com.lantatro.android.MainActivity;
import com.lantatro.android.R;
import com.lantatro.android.SearchGIFActivity;
import com.lantatro.android.SetGIFAsWallpaperService;
import com.lantatro.utils.AppConfig;
import com.lantatro.utils.CategoryCache;
import com.like.LikeButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

public class GifScreensTest extends ServerTest {

    /**
     * Settles 45 after start before picking the GIF item from the drawer, unlike the drawer test,
     * which switches as soon as home's latest row holds 8 items.
     */
    private MainActivity gifs() {
        MainActivity activity = start(MainActivity.class, null);
        settle(45);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gifs, 0);
        settle(3);
        return activity;
    }

    /**
     * The count includes the footer: 9 means 8 GIFs plus the TYPE_END row at position 8.
     */
    private RecyclerView loaded(MainActivity activity, int count) {
        return grid(activity.findViewById(R.id.container_gifs), count);
    }

    /** Opens the details of the grid's GIF at this position, as a tap does. */
    private GIFsDetailsActivity details(int position) {
        MainActivity activity = gifs();
        click(loaded(activity, 9), position);
        GIFsDetailsActivity details = (GIFsDetailsActivity) follow(activity);
        // A filled resolution is the sign that the details have loaded, so callers read the other
        // fields only after it.
        await(() -> !((TextView) details.findViewById(R.id.tv_details_resolution)).getText().toString().isEmpty());
        return details;
    }

    private void grant() {
        // Must come before any save, share or set-as; without it a save click only requests the
        // permission, with code 102.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String snack(GIFsDetailsActivity details, String text) {
        // Searches the whole decor view, which is how snackbar messages are seen here; toasts are
        // read through ShadowToast instead.
        await(() -> showsText(details.getWindow().getDecorView(), text));
        return text;
    }

    @Test
    public void drawerShowsTheGifTabsWhoseHeaderFollowsTapsAndSwipes() {
        MainActivity activity = start(MainActivity.class, null);
        // Switches as soon as home shows, before home's showcase is due.
        await(() -> count(activity, R.id.rv_home_latest) == 8);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gifs, 0);
        settle(45);
        assertTrue(shown(activity) instanceof GifTabsFragment);
        assertEquals("GIFs", activity.getSupportActionBar().getTitle());
        // The current tab's header takes the accent colour. Tapping popular moves the pager to
        // page 1, and setting page 2 directly colours rated and clears popular.
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        activity.findViewById(R.id.tv_gif_popular).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container_gifs)).getCurrentItem());
        assertEquals(accent, ((TextView) activity.findViewById(R.id.tv_gif_popular)).getCurrentTextColor());
        ((ViewPager) activity.findViewById(R.id.container_gifs)).setCurrentItem(2);
        assertEquals(accent, ((TextView) activity.findViewById(R.id.tv_gif_rated)).getCurrentTextColor());
        assertFalse(accent == ((TextView) activity.findViewById(R.id.tv_gif_popular)).getCurrentTextColor());
    }

    @Test
    public void gifGridPagesToTheEndAndScrollsBackToTop() {
        MainActivity activity = gifs();
        RecyclerView grid = loaded(activity, 9);
        // Each tab holds 8 GIFs and then the end row, so TYPE_END at position 8 shows paging has
        // stopped.
        assertEquals(WallpaperAdapter.TYPE_END, grid.getAdapter().getItemViewType(8));
        activity.findViewById(R.id.tv_gif_popular).performClick();
        assertEquals(WallpaperAdapter.TYPE_END, loaded(activity, 9).getAdapter().getItemViewType(8));
        // The held grid belongs to the latest tab, so that tab is shown again before it is
        // scrolled to its end and the floating button brings it back to position 0.
        activity.findViewById(R.id.tv_gif_latest).performClick();
        grid.scrollToPosition(8);
        settle(3);
        activity.findViewById(R.id.fab).performClick();
        settle(20);
        assertEquals(0, grid.getChildAdapterPosition(grid.getChildAt(0)));
    }

    @Test
    public void adRowsStandBetweenGifsAndTapsStillOpenTheRightOne() {
        // Set before the screen opens, so the adapter puts an ad after every three GIFs.
        AppConfig.nativeAdsEnabled = true;
        AppConfig.nativeAdEvery = 3;
        MainActivity activity = gifs();
        RecyclerView grid = loaded(activity, 11);
        // The grid's adapter is an animation wrapper, and the WallpaperAdapter inside it answers
        // isAdItem.
        WallpaperAdapter adapter = (WallpaperAdapter) ((jp.wasabeef.recyclerview.adapters.AnimationAdapter) grid.getAdapter()).getWrappedAdapter();
        assertTrue(adapter.isAdItem(3) && adapter.isAdItem(7));
        // Worked example: rows 0–2 are GIFs, 3 an ad, 4–6 GIFs, 7 an ad, 8–9 GIFs and 10 the end
        // row, which makes 11. Row 4 has one ad above it, so the intent carries pos 3, which is id
        // 105 in gifList.
        click(grid, 4);
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("pos", -1));
        assertEquals("105", AppConfig.gifList.get(3).getId());
    }

    @Test
    public void gifTabsShowSavedGifsOffline() {
        loaded(gifs(), 9);
        // The first gifs() call loads online. After offline(), a fresh screen must show the same 9
        // rows, and a tap still opens details at that position.
        offline();
        MainActivity activity = gifs();
        RecyclerView saved = loaded(activity, 9);
        assertEquals(WallpaperAdapter.TYPE_END, saved.getAdapter().getItemViewType(8));
        click(saved, 2);
        GIFsDetailsActivity details = (GIFsDetailsActivity) follow(activity);
        assertEquals(2, ((ViewPager) details.findViewById(R.id.vp_wall_details)).getCurrentItem());
        assertEquals("106", AppConfig.gifList.get(2).getId());
    }

    @Test
    public void unknownUserGetsTheUnauthorisedDialogOnGifs() {
        // With user id 99, opening the GIF tabs must end in the Unauthorised access dialog.
        AppConfig.user = new User("99", "", "", "", "", "");
        gifs();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unauthorised access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void detailsShowTheGifCountAViewAndStoreTheDetails() {
        GIFsDetailsActivity details = details(2);
        assertEquals("106", AppConfig.gifList.get(2).getId());
        // Row 2 is GIF 106. The resolution from its details request is shown and is also written
        // into CategoryCache at the same index.
        assertEquals("160X90", ((TextView) details.findViewById(R.id.tv_details_resolution)).getText());
        assertEquals("65", AppConfig.gifList.get(2).getTotalViews());
        assertEquals("0", ((TextView) details.findViewById(R.id.tv_wall_details_downloads)).getText());
        assertEquals("160X90", new CategoryCache(details).getCachedItems().get(2).getResolution());
        ViewPager pager = details.findViewById(R.id.vp_wall_details);
        // Waits for the page's GIF view to get a controller. Paging to item 3 must then raise that
        // GIF's views to 76, so each shown page records a view.
        await(() -> ((SimpleDraweeView) pager.findViewById(R.id.imagegif)).hasController());
        pager.setCurrentItem(3);
        await(() -> AppConfig.gifList.get(3).getTotalViews().equals("76"));
        // The like button mirrors CategoryCache's favourite flag for GIF 105, the item now shown.
        assertEquals(((LikeButton) details.findViewById(R.id.button_wall_fav)).isLiked(),
                new CategoryCache(details).isFavourite("105"));
    }

    @Test
    public void saveDownloadsOnceCountsAndAsksForPermission() {
        GIFsDetailsActivity details = details(0);
        details.findViewById(R.id.ll_download).performClick();
        assertEquals(102, shadowOf(details).getLastRequestedPermission().requestCode);
        grant();
        // With cutGifs at 1, the next save fails with the generic message and the one after
        // succeeds. It writes row 0's GIF 108 under Wallpapers/GIFs and the download count shows
        // 1.
        StubServer.cutGifs = 1;
        details.findViewById(R.id.ll_download).performClick();
        snack(details, "Something went wrong, please try again");
        details.findViewById(R.id.ll_download).performClick();
        snack(details, "GIF saved");
        File file = new File(Environment.getExternalStorageDirectory(), "Wallpapers/GIFs/108.gif");
        assertTrue(file.length() > 0);
        await(() -> ((TextView) details.findViewById(R.id.tv_wall_details_downloads)).getText().equals("1"));
        details.findViewById(R.id.ll_download).performClick();
        snack(details, "This GIF is already saved");

        // Appends a GIF that is not among the loaded ones. After 8 items it sits at index 8, and
        // saving it must end in the generic failure.
        AppConfig.gifList.add(new Wallpaper("999", "0", "GIF", "https://localhost:8443/gif/999.gif", "", "", "0",
                "0", "0", "", "", "GIF", false));
        ((ViewPager) details.findViewById(R.id.vp_wall_details)).getAdapter().notifyDataSetChanged();
        ((ViewPager) details.findViewById(R.id.vp_wall_details)).setCurrentItem(8);
        details.findViewById(R.id.ll_download).performClick();
        snack(details, "Something went wrong, please try again");
    }

    @Test
    public void shareAndSetAsWallpaperUseTheDownloadedFile() {
        grant();
        GIFsDetailsActivity details = details(1);
        // Row 1 is GIF 107. Share sends a chooser that wraps an intent whose stream ends in
        // Wallpapers/GIFs/107.gif.
        details.findViewById(R.id.ll_share).performClick();
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Wallpapers/GIFs/107.gif"));

        // Set-as opens the live wallpaper picker preset to SetGIFAsWallpaperService and records
        // the name in AppConfig.gifName.
        details.findViewById(R.id.ll_setas).performClick();
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent set = shadowOf(details).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.getAction());
        assertEquals(new ComponentName(details, SetGIFAsWallpaperService.class),
                set.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("107.gif", AppConfig.gifName);
        // Both statics are cleared before the service makes its engine, so the engine must still
        // find the saved, non-empty 107.gif without them.
        AppConfig.gifPath = AppConfig.gifName = "";
        File played = ((SetGIFAsWallpaperService.GifEngine) Robolectric.setupService(SetGIFAsWallpaperService.class)
                .onCreateEngine()).file;
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Wallpapers/GIFs/107.gif"), played);
        assertTrue(played.length() > 0);
    }

    @Test
    public void ratingNeedsLoginRefusesZeroAndIsKeptOnce() {
        GIFsDetailsActivity guest = details(0);
        // A guest's rate tap opens the login dialog, which is recognised by its email field.
        guest.findViewById(R.id.ll_rate).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_login_email));

        logIn();
        GIFsDetailsActivity details = details(0);
        details.findViewById(R.id.ll_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> ((TextView) dialog.findViewById(R.id.tv_rate_dialog)).getText().equals("Rate this GIF"));
        ((RatingBar) dialog.findViewById(R.id.rating_add)).setRating(0);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        // A rating of 0 is refused by toast. A rating of 4 is then accepted and copied into the
        // details screen's rating bar.
        assertEquals("Please choose a rating", ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.findViewById(R.id.rating_add)).setRating(4);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        snack(details, "Thanks for rating");
        assertEquals(4f, ((RatingBar) details.findViewById(R.id.rating_wall_details)).getRating(), 0);

        // Reopening shows the thanks title. A second submission of 1 is refused, and the average
        // stays 4.0.
        details.findViewById(R.id.ll_rate).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Thanks for rating", ((TextView) again.findViewById(R.id.tv_rate_dialog)).getText());
        ((RatingBar) again.findViewById(R.id.rating_add)).setRating(1);
        again.findViewById(R.id.button_submit_rating).performClick();
        snack(details, "You have already rated this GIF");
        assertEquals("4.0", AppConfig.gifList.get(0).getAverageRating());
        offline();
        details.findViewById(R.id.ll_rate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_submit_rating).performClick();
        snack(details, "No internet connection");
    }

    @Test
    public void favouriteFollowsTheServerAndNeedsLogin() {
        // A guest's tap opens login. After logIn(), each tap toggles the item's favourite flag in
        // gifList, and a toast confirms it.
        details(0).findViewById(R.id.button_wall_fav).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_login_email));
        logIn();
        GIFsDetailsActivity details = details(0);
        details.findViewById(R.id.button_wall_fav).performClick();
        await(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppConfig.gifList.get(0).isFavorite());
        details.findViewById(R.id.button_wall_fav).performClick();
        await(() -> "Removed from favourites".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppConfig.gifList.get(0).isFavorite());
    }

    @Test
    public void reportRefusesBlankTextNeedsLoginAndIsKept() {
        GIFsDetailsActivity guest = details(0);
        // The guest reaches login only on submit, after writing text.
        guest.findViewById(R.id.fav_report).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_report)).setText("bad");
        sheet.findViewById(R.id.button_report_submit).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_login_email));

        logIn();
        GIFsDetailsActivity details = details(0);
        details.findViewById(R.id.fav_report).performClick();
        BottomSheetDialog report = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.et_report)).setText("   ");
        report.findViewById(R.id.button_report_submit).performClick();
        assertEquals("Please write what is wrong", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.et_report)).setText("broken");
        report.findViewById(R.id.button_report_submit).performClick();
        await(() -> !report.isShowing());
        // The recorded report holds the logged-in user id 7, the kind "gif", row 0's GIF id 108
        // and the text. The sheet also closes.
        assertEquals("[7, gif, 108, broken]", java.util.Arrays.toString(StubServer.reports.get(0)));
    }

    @Test
    public void searchFromTabsAndFromATagListsGifMatches() {
        MainActivity activity = gifs();
        // Submitting "cat" from the toolbar's search view opens the GIF search screen, which shows
        // 3 rows.
        settle(2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("cat", true);
        SearchGIFActivity results = (SearchGIFActivity) follow(activity);
        await(() -> count(results, R.id.rv_wall) == 3);
        // The search screen takes its query from AppConfig.searchQuery, so a direct start with
        // "nothing" gives one row and the empty message.
        AppConfig.searchQuery = "nothing";
        SearchGIFActivity none = start(SearchGIFActivity.class, null);
        await(() -> count(none, R.id.rv_wall) == 1);
        assertEquals(android.view.View.VISIBLE, none.findViewById(R.id.tv_empty_wall).getVisibility());

        GIFsDetailsActivity details = details(7);
        // Tapping the first tag of GIF row 7 copies it into the shared query and opens a search
        // that lists 3 rows.
        tap(details.findViewById(R.id.rv_tags), 0);
        assertEquals("funny", AppConfig.searchQuery);
        SearchGIFActivity tagged = (SearchGIFActivity) follow(details);
        await(() -> count(tagged, R.id.rv_wall) == 3);
    }

    @Test
    public void gifTapsAndActionsCountTheSharedAdCountdown() {
        grant();
        GIFsDetailsActivity details = details(0);
        // Opening details leaves the counter at the interval. The first download counts it down by
        // one and logs one UnityAds entry before the save finishes.
        assertEquals(AppConfig.adInterval, AppConfig.adCounter);
        details.findViewById(R.id.ll_download).performClick();
        assertEquals(AppConfig.adInterval - 1, AppConfig.adCounter);
        assertEquals(1, ShadowLog.getLogsForTag("UnityAds").size());
        snack(details, "GIF saved");
    }
}
