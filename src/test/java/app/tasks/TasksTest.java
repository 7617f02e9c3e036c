/*
 * Runs each server task end to end and checks what its listener reports. Every listener call is
 * appended as an array to a list owned by the test instance. JUnit makes a new instance for each
 * test method, so each test starts with an empty list. After each execute() the test awaits the
 * list's growth before it reads the result or starts the next task.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ServerTest;
import app.items.User;
import app.items.Wallpaper;
import app.listeners.AuthListener;
import app.listeners.ListListener;
import app.listeners.UserListener;

import com.lantatro.utils.AppConfig;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class TasksTest extends ServerTest {

    /**
     * Holds one array per callback, in arrival order, with the callback's arguments in parameter
     * order, so index 1 is always the status.
     */
    private final List<String[]> results = new ArrayList<>();

    private AuthListener auth() {
        return new AuthListener() {
            public void onStart() {
            }

            public void onResult(String result, String status, String message) {
                results.add(new String[]{result, status, message});
            }
        };
    }

    private UserListener user() {
        return new UserListener() {
            public void onStart() {
            }

            public void onResult(String result, String status, String message, String userId, String name,
                                 String email, String authId) {
                results.add(new String[]{result, status, message, userId, name, email, authId});
            }
        };
    }

    @Test
    public void loginAcceptsTheUserAndRefusesAWrongPassword() {
        new AuthUserTask(user(), request("user_login", 0, "user@example.com", "secret")).execute();
        // Waiting here before the second login keeps index 0 tied to the first call and index 1 to
        // the second.
        await(() -> results.size() == 1);
        assertEquals("[1, 1, Login successful, 7, Test User, user@example.com, auth-7]",
                java.util.Arrays.toString(results.get(0)));

        new AuthUserTask(user(), request("user_login", 0, "user@example.com", "wrong")).execute();
        await(() -> results.size() == 2);
        // A refused login still gives result 1 but status 0, and the four user fields come back
        // empty, so Arrays.toString prints nothing between their commas.
        assertEquals("[1, 0, Email or password is wrong, , , , ]", java.util.Arrays.toString(results.get(1)));
    }

    @Test
    public void profileRebuildsTheUserKeepingAuthIdAndLoginType() {
        // The preset user supplies the login type and auth id that the check below expects to
        // survive the profile reload.
        AppConfig.user = new User("7", "", "", "", "email", "auth-7");
        new UserInfoTask(auth(), request("user_profile", 0, "", "", "", "", "", "", "", "", "", "", "7")).execute();
        await(() -> results.size() == 1);
        assertEquals("1", results.get(0)[1]);
        User u = AppConfig.user;
        assertEquals("7 Test User user@example.com 5550100 email auth-7", u.getId() + " " + u.getName() + " "
                + u.getEmail() + " " + u.getPhone() + " " + u.getLoginType() + " " + u.getAuthId());
    }

    @Test
    public void favouriteTogglesOnTheServer() {
        for (int i = 1; i <= 2; i++) {
            new StatusTask(auth(), request("favorite_post", 0, "101", "", "", "", "", "", "", "", "", "", "7", "gif")).execute();
            // The loop variable changes, so the lambda needs this effectively final copy.
            final int n = i;
            await(() -> results.size() == n);
        }
        // The same request is sent twice: the first adds the favourite (status 1) and the second
        // removes it (status 0).
        assertEquals("1", results.get(0)[1]);
        assertEquals("0", results.get(1)[1]);
    }

    @Test
    public void reportIsKeptByTheServer() {
        new MessageTask(auth(), request("user_report", 0, "", "", "", "broken", "103", "", "", "", "", "", "7", "gif")).execute();
        await(() -> results.size() == 1);
        assertEquals("1", results.get(0)[1]);
        // Reading index 0 assumes no report is left over from earlier. The fields are the user,
        // the type, the item id and the text.
        assertEquals("[7, gif, 103, broken]", java.util.Arrays.toString(StubServer.reports.get(0)));
    }

    @Test
    public void wallpaperListReturnsAPageAndTheUnauthorisedAnswer() {
        final List<Object[]> lists = new ArrayList<>();
        ListListener listener = new ListListener() {
            public void onStart() {
            }

            public void onResult(String result, String status, String message, ArrayList<Wallpaper> walls, int num) {
                lists.add(new Object[]{result, status, message, walls, num});
            }
        };
        new WallpaperListTask(listener, request("get_latest", 1, "", "Portrait")).execute();
        await(() -> lists.size() == 1);
        // The listener stores the list as an Object, so its element type is lost and this cast
        // cannot be checked at run time.
        @SuppressWarnings("unchecked")
        ArrayList<Wallpaper> walls = (ArrayList<Wallpaper>) lists.get(0)[3];
        assertEquals(StubServer.PAGE_SIZE, walls.size());
        // Index 4 is the total across all pages (8), while the page itself holds only PAGE_SIZE
        // entries.
        assertEquals(8, lists.get(0)[4]);
        Wallpaper w = walls.get(0);
        assertEquals("8 2 Cities Portrait tower 4.5 40", w.getId() + " " + w.getCId() + " " + w.getCategoryName()
                + " " + w.getType() + " " + w.getTags() + " " + w.getAverageRating() + " " + w.getTotalViews());
        // Only the end of the URL is checked, so the assertion does not depend on the server's
        // host and port.
        assertTrue(w.getImageUrl().endsWith("/img/w8.png"));

        // This is the same request with an unknown user id, 99. It gives result 1, status -1, the
        // unauthorised message and an empty list.
        new WallpaperListTask(listener, request("get_latest", 1, "", "Portrait", "", "", "", "", "", "", "", "", "99")).execute();
        await(() -> lists.size() == 2);
        assertEquals("1 -1 Unauthorised access 0", lists.get(1)[0] + " " + lists.get(1)[1] + " " + lists.get(1)[2]
                + " " + ((ArrayList<?>) lists.get(1)[3]).size());
    }
}
