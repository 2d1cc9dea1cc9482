/*
 * Tests the registration screen against the local API server. Each test reaches the screen as the
 * app does, through MainActivity's register button, then fills the form in full or in part and
 * clicks register. It then checks the dialog, the saved login flags and, where data should have
 * been sent, what the server now holds.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistrationActivityTest extends AppTest {

    /**
     * The intent passed to start is the one MainActivity's register click produced, so the screen
     * gets whatever extras MainActivity puts on it.
     */
    RegistrationActivity open() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.register).performClick();
        return start(RegistrationActivity.class, next(main));
    }

    /**
     * Every field gets a valid value, and the password and its repeat match. Only the login
     * varies, so a test can reuse a login that register() already took.
     */
    void fill(RegistrationActivity activity, String login) {
        type(activity, R.id.login_text, login);
        type(activity, R.id.pass_text, "secret");
        type(activity, R.id.pass_rep_text, "secret");
        type(activity, R.id.email_text, "anna@example.org");
        type(activity, R.id.name_text, "Анна");
        type(activity, R.id.surname_text, "Петрова");
        type(activity, R.id.city_text, "Тверь");
    }

    @Test
    public void registerLogsInAndOpensAllCourses() throws Exception {
        RegistrationActivity activity = open();
        fill(activity, "anna");
        activity.findViewById(R.id.register_button).performClick();
        // "Вы вошли" is the server's login message, not its registration one, so success here
        // means the screen registered and then logged in.
        waitForDialog("Успех", "Вы вошли");
        assertTrue(prefs().getBoolean("IS_LOGINED", false));
        // "1" because this is the first user in the server's list, and USER_ID is a place in that
        // list counted from 1.
        assertEquals("1", prefs().getString("USER_ID", ""));
        assertEquals(AllCoursesActivity.class.getName(), next(activity).getComponent().getClassName());
        // Reading the profile back proves the typed city reached the server.
        assertEquals("Тверь", call("profile.php", "mode", "get_info", "USER_ID", "1")
                .getJSONObject("user").getString("city"));
    }

    @Test
    public void takenLoginShowsServerMessage() throws Exception {
        // With the login already taken, the server answers 400, and its message appears unchanged
        // in the dialog.
        register();
        RegistrationActivity activity = open();
        fill(activity, "anna");
        activity.findViewById(R.id.register_button).performClick();
        waitForDialog("Ошибка", "Этот логин уже занят");
        assertFalse(prefs().getBoolean("IS_LOGINED", false));
    }

    @Test
    public void registerWithoutServerClosesTheProgressAndSaysSo() throws Exception {
        RegistrationActivity activity = open();
        fill(activity, "anna");
        // The server stops only after the screen has opened, so just the register request fails.
        server.stop();
        activity.findViewById(R.id.register_button).performClick();
        waitForFailure(activity.pDialog);
        assertFalse(prefs().getBoolean("IS_LOGINED", false));
    }

    @Test
    public void eachEmptyOrBadFieldHasItsDialogAndSendsNothing() throws Exception {
        RegistrationActivity activity = open();
        // Each row gives the field to type into, its value and the dialog expected next, and the
        // first row types nothing. The rows add up, so each one clears the previous complaint and
        // exposes the next check. For example, after "secret" goes into pass_text, the repeat is
        // still empty, which gives the mismatch message.
        String[][] steps = {
                {null, null, "Не введен логин"},
                {"login_text", "anna!", "Логин может содержать только цифры и английские буквы"},
                {"login_text", "anna", "Не введен пароль"},
                {"pass_text", "secret", "Пароль и его повтор не совпадают"},
                {"pass_rep_text", "secret", "Не введен email"},
                {"email_text", "anna@example.org", "Не введено имя"},
                {"name_text", "Анна", "Не введена фамилия"},
                {"surname_text", "Петрова", "Не введен город"},
        };
        checkSteps(activity, R.id.register_button, steps);
        // After all the rejected clicks, logging in as anna still gives 401, so no registration
        // was sent.
        assertEquals("401", call("app_login.php", "act", "login", "login", "anna", "password", "secret")
                .getString("status"));
    }
}
