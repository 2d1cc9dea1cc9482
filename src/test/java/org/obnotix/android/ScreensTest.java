/*
 * Checks the parts that screens share by starting each one with the extras the app would give it.
 * The user header on logged-in screens must show name, city and points loaded from the server, and
 * reload when the drawer opens. Drawer items must start the other screens and the exit item must
 * log out. The web and social buttons must send VIEW intents, and each screen must log an
 * analytics hit under its own name.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What every screen shares: the drawer, its links and the screen hit. */
public class ScreensTest extends AppTest {

    /**
     * Screens that need a logged-in user and show the user header; the header, drawer and hit
     * tests all loop over them.
     */
    static final List<Class<? extends Activity>> LOGGED_IN = Arrays.asList(AllCoursesActivity.class,
            MyCoursesActivity.class, QuestionsActivity.class, AnswerActivity.class, ProfileActivity.class,
            LogginedGiftsActivity.class);

    /** The intent with which the app opens this screen. */
    static Intent intent(Class<? extends Activity> screen) {
        // Every screen gets course 1 and its name. Only AnswerActivity also gets a question, a
        // radio choice over three options with question_id 101.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("exam_id", 1).putExtra("exam_name", "Основы Java");
        return screen != AnswerActivity.class ? intent : intent.putExtra("p", "Задание 1")
                .putExtra("question", "Какой тип хранит целые числа?").putExtra("type", "radio")
                .putExtra("options", new String[]{"String", "int", "boolean"}).putExtra("status", "")
                .putExtra("question_id", 101);
    }

    /**
     * The header is filled only after the server answers, so the test polls until the text matches
     * rather than reading it once.
     */
    static void waitForText(Activity activity, int id, String text) {
        waitFor(() -> text.equals(text(activity.findViewById(id))));
    }

    @Test
    public void everyLoggedInScreenShowsTheUsersInfo() throws Exception {
        logIn();
        answer("101", "int");
        for (Class<? extends Activity> screen : LOGGED_IN) {
            Activity activity = start(screen, intent(screen));
            waitForText(activity, R.id.user_name, "Анна Петрова");
            waitForText(activity, R.id.user_city, "Тверь");
            // The points from the right answer appear twice because the server reports as many
            // points left as received.
            waitForText(activity, R.id.user_points, "Баллов: 5 (5)");
        }
    }

    @Test
    public void openingTheDrawerRefreshesTheInfo() throws Exception {
        logIn();
        Activity activity = start(LogginedGiftsActivity.class);
        waitForText(activity, R.id.user_city, "Тверь");
        // The city changes on the server only after the header has shown "Тверь", so "Казань" can
        // appear only if opening the drawer reloads the info.
        call("profile.php", "mode", "edit", "USER_ID", "1", "email", "anna@example.org", "first_name", "Анна",
                "last_name", "Петрова", "city", "Казань");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        waitForText(activity, R.id.user_city, "Казань");
    }

    @Test
    public void infoErrorShowsItsDialog() throws Exception {
        // User 7 is not in the server's list, so the server gives 404 "Пользователь не найден",
        // which the screen shows as an error dialog.
        prefs().edit().putBoolean("IS_LOGINED", true).putString("USER_ID", "7").apply();
        start(LogginedGiftsActivity.class);
        waitForDialog("Ошибка", "Пользователь не найден");
    }

    @Test
    public void drawerOpensEachScreenAndExitLogsOut() throws Exception {
        List<Class<? extends Activity>> targets = Arrays.asList(AllCoursesActivity.class, MyCoursesActivity.class,
                LogginedGiftsActivity.class, ProfileActivity.class);
        // Paired by index with targets: item i must start targets.get(i).
        int[] items = {R.id.all_courses, R.id.my_courses, R.id.gifts, R.id.profile};
        for (Class<? extends Activity> screen : LOGGED_IN) {
            // The login is restored on each pass because the exit click at the end of the previous
            // pass cleared it.
            prefs().edit().putBoolean("IS_LOGINED", true).putString("USER_ID", "1").apply();
            Activity activity = start(screen, intent(screen));
            for (int i = 0; i < items.length; i++) {
                activity.findViewById(items[i]).performClick();
                Intent next = next(activity);
                // The item for the screen already open must start nothing, so null is expected.
                // The screen's name is the assertion message, which tells which screen failed.
                assertEquals(screen.getName(), targets.get(i) == screen ? null : targets.get(i).getName(),
                        next == null ? null : next.getComponent().getClassName());
            }
            activity.findViewById(R.id.exit).performClick();
            assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
            assertFalse(prefs().getBoolean("IS_LOGINED", true));
            // The default is null, so this passes only if exit stored an empty USER_ID rather than
            // removing the key.
            assertEquals("", prefs().getString("USER_ID", null));
        }
        // With the login cleared, starting MainActivity leads to no further screen.
        assertNull(next(start(MainActivity.class)));
    }

    @Test
    public void backClosesTheAnswerScreen() {
        Activity activity = start(AnswerActivity.class, intent(AnswerActivity.class));
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyScreenOpensItsLinks() {
        Object[][] screens = {
                {MainActivity.class, "http://portal.example/", "portalpage"},
                {RegistrationActivity.class, "http://site.example/", "example_community"},
                {UnlogginedGiftsActivity.class, "http://portal.example/", "portalpage"},
                {AllCoursesActivity.class, "http://courses.example/", "courses_example"},
                {MyCoursesActivity.class, "http://courses.example/", "example"},
                {QuestionsActivity.class, "http://site.example/", "examplepage"},
                {AnswerActivity.class, "http://courses.example/", "courses_example"},
                {ProfileActivity.class, "http://courses.example/", "coursespage"},
                {LogginedGiftsActivity.class, "http://portal.example/", "portalpage"},
        };
        for (Object[] screen : screens) {
            Activity activity = start((Class<? extends Activity>) screen[0], intent((Class<? extends Activity>) screen[0]));
            assertLink(activity, R.id.web, (String) screen[1]);
            assertLink(activity, R.id.vk, "https://vk.com/" + screen[2]);
            assertLink(activity, R.id.fb, "https://www.facebook.com/" + screen[2]);
        }
        // The lost-password link is checked on MainActivity alone.
        assertLink(start(MainActivity.class), R.id.lost_pass, "http://app.portal.example/wp-login.php?action=lostpassword");
    }

    /**
     * The click must produce a VIEW intent whose data is exactly the given URL.
     */
    static void assertLink(Activity activity, int id, String url) {
        activity.findViewById(id).performClick();
        Intent intent = next(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void everyScreenSendsItsHit() {
        // Adds the screens used before login to the logged-in ones.
        List<Class<? extends Activity>> screens = new ArrayList<>(LOGGED_IN);
        screens.addAll(Arrays.asList(MainActivity.class, RegistrationActivity.class, UnlogginedGiftsActivity.class));
        for (Class<? extends Activity> screen : screens) {
            start(screen, intent(screen));
            // LogginedGiftsActivity reports itself as "GiftsActivity"; every other screen reports
            // its class's simple name.
            String name = screen == LogginedGiftsActivity.class ? "GiftsActivity" : screen.getSimpleName();
            List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
            // Only the newest "Analytics" log line is checked, so each screen's own hit must be
            // the last one logged after it starts. The screen name must appear between spaces with
            // the "Image~" prefix, for example " Image~MainActivity ".
            assertTrue(name, hits.get(hits.size() - 1).msg.contains(" Image~" + name + " "));
        }
    }
}
