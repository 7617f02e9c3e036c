/*
 * Is the base for Robolectric tests that drive the app's screens against StubServer on port 8443,
 * at 360x640 dp and xhdpi. Before each test it resets the shared AppConfig state and the device's
 * ANDROID_ID. Its helpers start activities, follow the intents they fire, fake taps and clicks on
 * lists, and search view trees for text. Waiting works by running the main looper until a
 * condition holds or 30 seconds of real time pass.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lantatro.android.R;
import com.lantatro.utils.ApiClient;
import com.lantatro.utils.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import app.items.User;
import app.items.Wallpaper;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** Starts the stand-in server once and gives each test a fresh data set and a guest user. */
@RunWith(ServerTest.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServerTest {

    /** Loads the stand-in server outside Robolectric's sandboxes, so that every sandbox shares one. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubserver").build();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(8443);
    }

    @Before
    public void freshState() throws Exception {
        StubServer.load();
        // AppConfig is static and outlives each test. So the user, the login flag, the ad
        // countdown and the native-ad switch are reset here, while other fields keep whatever an
        // earlier test left.
        AppConfig.user = new User("", "", "", "", "", "");
        AppConfig.isLogged = false;
        AppConfig.adCounter = 0;
        AppConfig.nativeAdsEnabled = false;
        // A fixed ANDROID_ID makes anything the app derives from it the same in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** The ids of the wallpapers that a tap handed to the details screen. */
    public static String ids(List<Wallpaper> walls) {
        // The ids are joined with single spaces in list order, so walls with ids 4, 9 and 12 give
        // "4 9 12".
        return walls.stream().map(Wallpaper::getId).collect(Collectors.joining(" "));
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void await(BooleanSupplier condition) {
        // Each round moves the main looper's clock 50 ms forward and sleeps 20 ms of real time,
        // which lets background threads such as network calls finish and post back. The limit is
        // measured in real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever the last round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RequestBody request(String method, int page, String... args) {
        // Pads to twelve arguments with empty strings, as openLogin does. So request("m", 1, "x")
        // sends arg1=x and arg2 to arg12 empty.
        String[] all = new String[12];
        for (int i = 0; i < 12; i++) all[i] = i < args.length ? args[i] : "";
        return new ApiClient(RuntimeEnvironment.getApplication()).getAPIRequest(method, page, all);
    }

    public static void logIn() {
        // The login is set only in memory. Nothing is written to SessionStore, so screens that
        // read the saved session still see no user.
        AppConfig.user = new User("7", "Test User", "user@example.com", "", "email", "auth-7");
        AppConfig.isLogged = true;
    }

    /** Lets timers and background work run for a simulated while. */
    public static void settle(int steps) {
        int[] n = {0};
        // The condition turns true on check steps+1. So settle(5) runs five looper rounds of 50 ms
        // each, 250 ms of looper time.
        await(() -> n[0]++ >= steps);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(5);
        return activity;
    }

    /** Starts what the activity asked to start last. */
    public static AppCompatActivity follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed once, and one must have been started.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The intent must name a class, and that class must extend AppCompatActivity.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(AppCompatActivity.class), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ApiClient.isNetworkAvailable report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static Fragment shown(AppCompatActivity activity) {
        Fragment shown = null;
        // The last fragment in the manager's list that is not hidden wins. The result is null when
        // all are hidden or there are none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (!f.isHidden()) shown = f;
        return shown;
    }

    public static int count(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        // The value -1 tells a list whose adapter is not set yet apart from an empty one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** A finger's tap on the item at this position. */
    public static void tap(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        // This is the middle of the item, in the list's coordinates.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, so GestureDetector sees a single tap and
        // ItemClickHelper reports it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(2);
    }

    public static void click(RecyclerView list, int position) {
        // The item's click listener is called directly, skipping touch handling, for items that
        // listen to clicks rather than going through ItemClickHelper.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle(2);
    }

    /** Whether a shown TextView in the view's tree holds this text. */
    public static boolean showsText(View view, String text) {
        // A view counts only if it is shown, meaning it and all its parents are visible.
        return holds(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }

    /** Whether the view or one in its tree passes the test. */
    public static boolean holds(View view, Predicate<View> test) {
        // The search is depth first and stops at the first match.
        if (test.test(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), test)) return true;
            }
        }
        return false;
    }

    /** The grid of the pager's current page, once it lists this many items. */
    public static RecyclerView grid(ViewPager pager, int count) {
        RecyclerView[] grid = new RecyclerView[1];
        await(() -> {
            // The pager's adapter returns a Fragment for the current page. Its view stays null
            // until the fragment has been created, so the check simply repeats each round.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            grid[0] = page == null ? null : page.findViewById(R.id.rv_wall);
            // The wait is for the exact count, so a grid that has loaded more or fewer items times
            // out.
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getItemCount() == count;
        });
        return grid[0];
    }
}
