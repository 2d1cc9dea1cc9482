/*
 * Tests of the login screen against the stub server. An empty password is refused locally, a right
 * password stores the login in preferences and opens all courses, and a wrong one shows the
 * server's message. An unreachable server closes the progress dialog, and a stored login skips the
 * screen.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void loginWithEmptyFieldShowsToast() {
        MainActivity activity = start(MainActivity.class);
        // Only the login is typed, so the password stays empty and nothing is started.
        type(activity, R.id.login_text, "anna");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals("Ошибка. Не был введен логин или пароль", ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
    }

    /** Registers Anna, then logs in as her with this password from the login screen. */
    MainActivity logInWith(String password) throws Exception {
        // Anna is registered first so that the server knows the account.
        register();
        MainActivity activity = start(MainActivity.class);
        type(activity, R.id.login_text, "anna");
        type(activity, R.id.pass_text, password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void logInOpensAllCourses() throws Exception {
        MainActivity activity = logInWith("secret");
        waitForDialog("Успех", "Вы вошли");
        // A successful login saves IS_LOGINED and USER_ID 1 in LOGIN_PREF, the same values logIn
        // puts there.
        assertTrue(prefs().getBoolean("IS_LOGINED", false));
        assertEquals("1", prefs().getString("USER_ID", ""));
        assertEquals(AllCoursesActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        MainActivity activity = logInWith("wrong");
        waitForDialog("Ошибка", "Неверный логин или пароль");
        assertFalse(prefs().getBoolean("IS_LOGINED", false));
        assertNull(next(activity));
    }

    @Test
    public void loginWithoutServerClosesTheProgressAndSaysSo() throws Exception {
        server.stop();
        MainActivity activity = logInWith("secret");
        waitForFailure(activity.pDialog);
        assertNull(next(activity));
    }

    @Test
    public void loggedInUserGoesStraightToAllCourses() throws Exception {
        // logIn sets the preferences directly, so MainActivity skips the form and starts
        // AllCoursesActivity.
        logIn();
        Intent intent = next(start(MainActivity.class));
        assertEquals(AllCoursesActivity.class.getName(), intent.getComponent().getClassName());
    }
}
