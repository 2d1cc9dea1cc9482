/*
 * Tests of the profile screen opened from the all-courses drawer. It shows marks and personal data
 * from the server, saves edited data, and changes the password only with the right current one. It
 * also reports an unreachable server and refuses empty fields or mismatched new passwords one at a
 * time. Results are checked by calling the stub server directly for profile info or a login
 * attempt.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.obnotix.android.ScreensTest.waitForText;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends AppTest {

    /** Opens the profile from the drawer of all courses, once get_info has filled it. */
    ProfileActivity profile() throws Exception {
        AllCoursesActivity courses = start(AllCoursesActivity.class, next(start(MainActivity.class)));
        courses.findViewById(R.id.profile).performClick();
        ProfileActivity activity = start(ProfileActivity.class, next(courses));
        // Waiting for the login field means later steps see the loaded data, not the empty layout.
        waitForText(activity, R.id.login, "anna");
        return activity;
    }

    /** Sends the current password given and "n3w" twice as the new one. */
    void changePassword(ProfileActivity activity, String current) {
        type(activity, R.id.pass_text, current);
        type(activity, R.id.pass_new_text, "n3w");
        type(activity, R.id.pass_rep_text, "n3w");
        activity.findViewById(R.id.button).performClick();
    }

    /**
     * Reads user 1's stored profile straight from the stub server.
     */
    JSONObject info() throws Exception {
        return call("profile.php", "mode", "get_info", "USER_ID", "1").getJSONObject("user");
    }

    @Test
    public void profileIsFilledAndSavesWithoutPassword() throws Exception {
        logIn();
        // One answered question makes mark1 and score1 show 5.
        answer("101", "int");
        ProfileActivity activity = profile();
        String[][] shown = {{"mark1", "5"}, {"score1", "5"}, {"email_text", "anna@example.org"},
                {"name_text", "Анна"}, {"surname_text", "Петрова"}, {"city_text", "Тверь"}};
        for (String[] field : shown) {
            waitForText(activity, activity.getResources().getIdentifier(field[0], "id", activity.getPackageName()), field[1]);
        }
        type(activity, R.id.name_text, "Мария");
        activity.findViewById(R.id.button).performClick();
        AlertDialog dialog = (AlertDialog) waitForDialog("Успех", "Данные сохранены");
        // The neutral button of the success dialog should close the screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Мария", info().getString("first_name"));
    }

    @Test
    public void passwordChangesWithTheCurrentOne() throws Exception {
        logIn();
        changePassword(profile(), "secret");
        waitForDialog("Успех", "Данные сохранены");
        // Status 200 for a login with n3w shows that the new password was stored.
        assertEquals("200", call("app_login.php", "act", "login", "login", "anna", "password", "n3w").getString("status"));
    }

    @Test
    public void wrongCurrentPasswordShowsServerMessage() throws Exception {
        logIn();
        changePassword(profile(), "guess");
        waitForDialog("Ошибка", "Текущий пароль введен неверно");
        // Status 401 shows that the new password was not stored after the refusal.
        assertEquals("401", call("app_login.php", "act", "login", "login", "anna", "password", "n3w").getString("status"));
    }

    @Test
    public void savingWithoutServerClosesTheProgressAndSaysSo() throws Exception {
        logIn();
        ProfileActivity activity = profile();
        // The server stops only after the profile has loaded; a plain save and a password change
        // must each close the progress and show the failure toast.
        server.stop();
        activity.findViewById(R.id.button).performClick();
        waitForFailure(activity.pDialog);
        changePassword(activity, "secret");
        waitForFailure(activity.pDialog);
    }

    @Test
    public void eachEmptyFieldAndMismatchHasItsDialogAndSendsNothing() throws Exception {
        logIn();
        ProfileActivity activity = profile();
        // All four required fields are cleared so checkSteps can refill them one at a time and see
        // each next refusal.
        for (int id : new int[]{R.id.email_text, R.id.name_text, R.id.surname_text, R.id.city_text}) {
            type(activity, id, "");
        }
        // Each step fills the field that the previous refusal named and expects the next message.
        // Once the personal fields are filled, a current password makes the new one and its repeat
        // required, and a repeat that differs is refused.
        String[][] steps = {
                {null, null, "Не введен email"},
                {"email_text", "new@example.org", "Не введено имя"},
                {"name_text", "Анна", "Не введена фамилия"},
                {"surname_text", "Петрова", "Не введен город"},
                {"city_text", "Тверь", null},
                {"pass_text", "secret", "Не введен новый пароль"},
                {"pass_new_text", "n3w", "Не введен повтор нового пароля"},
                {"pass_rep_text", "n4w", "Новый пароль и его повтор не совпадают"},
        };
        checkSteps(activity, R.id.button, steps);
        // The email typed never reaches the server, because every press was refused.
        assertEquals("anna@example.org", info().getString("email"));
    }
}
