package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.obnotix.android.utils.Singleton;
import org.obnotix.stub.ApiServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh stub server on a free port, which the app reaches by its setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The toast of a request that reached no server. */
    static final String FAILED = "Ошибка. Не удалось связаться с сервером";

    ApiServer server;
    final List<String> urls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        System.setProperty("obnotix.server", "http://127.0.0.1:" + server.start(0));
        Singleton.getInstance().getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("obnotix.server");
        for (String url : urls) {
            assertTrue(url, url.startsWith("https://"));
        }
    }

    /** Calls the stub server directly, with the query given as name, value, name, value... */
    JSONObject call(String path, String... query) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        return server.answer("/api/" + path, q);
    }

    /** Registers Anna (login anna, password secret) on the server; she gets USER_ID 1. */
    void register() throws Exception {
        call("app_login.php", "act", "register", "login", "anna", "password", "secret", "passwordRepeat", "secret",
                "email", "anna@example.org", "city", "Тверь", "first_name", "Анна", "last_name", "Петрова");
    }

    /** Registers Anna and keeps her logged in, as a successful login leaves LOGIN_PREF. */
    void logIn() throws Exception {
        register();
        prefs().edit().putBoolean("IS_LOGINED", true).putString("USER_ID", "1").apply();
    }

    /** Anna's answer to a question of the first course, as the server receives it. */
    void answer(String questionId, String answer) throws Exception {
        call("answer_receiver.php", "USER_ID", "1", "EXAM_ID", "1", "QUESTION_ID", questionId, "answer", answer);
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    /** Waits for a dialog with this message and checks its title. */
    static Dialog waitForDialog(String title, String message) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(message(ShadowDialog.getLatestDialog())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        return dialog;
    }

    /** Waits for the toast of a request that reached no server; the progress dialogs given are closed by then. */
    static void waitForFailure(ProgressDialog... progress) {
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        for (ProgressDialog dialog : progress) {
            assertFalse(dialog.isShowing());
        }
        ShadowToast.reset();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Each step {field's id name or null, its text, message or null}: types the text into the field
     * and, where the step names a message, presses the button and checks that its dialog shows it.
     */
    static void checkSteps(Activity activity, int button, String[][] steps) {
        for (String[] step : steps) {
            if (step[0] != null) {
                type(activity, activity.getResources().getIdentifier(step[0], "id", activity.getPackageName()), step[1]);
            }
            if (step[2] != null) {
                activity.findViewById(button).performClick();
                assertEquals(step[2], message(ShadowDialog.getLatestDialog()));
            }
        }
    }
}
