// Stands in for the Android host: starts the stand-in server, then MainActivity under
// Robolectric, lets it settle, saves the window as target/main-activity.png, prints the texts
// shown, and stops.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantatro.android.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

public class Launcher {

    public static void main(String[] args) throws Exception {
        StubServer.start(8443);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static class Start {

        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Under Robolectric the main looper stays paused and moves on only when idleFor
            // advances it, unlike on a device, where it runs by itself; 150 steps of 50 ms give
            // 7.5 s of looper time, with a 20 ms real sleep after each step.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-activity.png; texts shown:");
            printTexts(root);
        }

        static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
