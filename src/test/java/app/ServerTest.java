package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantatro.utils.ApiClient;
import com.lantatro.utils.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

import app.items.User;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** Starts the stand-in server once and gives each test a fresh data set and a guest user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(8443);
    }

    @Before
    public void freshState() throws Exception {
        StubServer.load();
        AppConfig.user = new User("", "", "", "", "", "");
        AppConfig.isLogged = false;
        AppConfig.adCounter = 0;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RequestBody request(String method, int page, String... args) {
        String[] all = new String[12];
        for (int i = 0; i < 12; i++) all[i] = i < args.length ? args[i] : "";
        return new ApiClient(RuntimeEnvironment.getApplication()).getAPIRequest(method, page, all);
    }

    public static void logIn() {
        AppConfig.user = new User("7", "Test User", "user@example.com", "", "email", "auth-7");
        AppConfig.isLogged = true;
    }
}
