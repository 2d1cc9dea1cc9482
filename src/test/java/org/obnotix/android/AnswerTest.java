/*
 * Robolectric tests of the answer screen for the four questions of the first course: one choice,
 * several choices, short text and long text. Each test logs in on the stub server, opens the
 * question list, clicks a row and starts the activity from the intent that click produced. The
 * send helper first presses the button with no input, then supplies the input, confirms the
 * success dialog and reads the stored mark or status back from the server. Further tests cover a
 * stopped server and a question that was already answered.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.obnotix.android.fragments.InProgressFragment;
import org.robolectric.shadows.ShadowDialog;

public class AnswerTest extends AppTest {

    /** Opens the answer screen of the first course's question at this place, as its list does. */
    AnswerActivity answer(int position) throws Exception {
        logIn();
        QuestionsActivity questions = QuestionsTest.questions();
        // list waits until exactly four rows are attached so the click lands on a bound row;
        // next(questions) then returns the intent that click started.
        CoursesTest.list(questions, R.id.list, 4).getChildAt(position).performClick();
        return start(AnswerActivity.class, next(questions));
    }

    /** Sends nothing and checks the refusal, then sends what is chosen or typed and presses OK. */
    JSONObject send(AnswerActivity activity, String refusal, Runnable input, int position) throws Exception {
        // The first press, with nothing chosen or typed, must be refused by a dialog naming what
        // is missing.
        activity.findViewById(R.id.button).performClick();
        assertEquals(refusal, message(ShadowDialog.getLatestDialog()));
        input.run();
        activity.findViewById(R.id.button).performClick();
        // Pressing the positive button of the success dialog should finish the activity, which
        // waitFor then polls for.
        AlertDialog dialog = (AlertDialog) waitForDialog("Успех", "Ответ принят");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Reads the server's question list for user 1 and exam 1 and picks the entry at this
        // position to show what was stored.
        return call("questions.php", "USER_ID", "1", "EXAM_ID", "1").getJSONArray("questions").getJSONObject(position);
    }

    @Test
    public void oneChoiceSendsTheChosenVariant() throws Exception {
        AnswerActivity activity = answer(0);
        assertEquals("Задание 1", text(activity.findViewById(R.id.q_number)));
        assertEquals("Какой тип хранит целые числа?", text(activity.findViewById(R.id.question)));
        // The first child of ll holds the radio buttons, so child 1 of it is the second option.
        ViewGroup radio = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ll)).getChildAt(0);
        JSONObject question = send(activity, "Выберите ответ", () -> radio.getChildAt(1).performClick(), 0);
        // Mark 5 is what the stub server stores for this choice.
        assertEquals(5, question.getInt("mark"));
    }

    @Test
    public void severalChoicesAreJoinedByComma() throws Exception {
        AnswerActivity activity = answer(1);
        ViewGroup boxes = activity.findViewById(R.id.ll);
        JSONObject question = send(activity, "Выберите ответы", () -> {
            // Ticking the first and third boxes earns mark 10 from the stub server.
            boxes.getChildAt(0).performClick();
            boxes.getChildAt(2).performClick();
        }, 1);
        assertEquals(10, question.getInt("mark"));
    }

    @Test
    public void shortTextIsSentForChecking() throws Exception {
        AnswerActivity activity = answer(2);
        JSONObject question = send(activity, "Наберите ответ", () -> type(activity, R.id.text, "main"), 2);
        // Text answers are not scored at once: the stored status is non-empty and the mark stays
        // 0.
        assertFalse(question.getString("status").isEmpty());
        assertEquals(0, question.getInt("mark"));
    }

    @Test
    public void longTextIsSentForChecking() throws Exception {
        AnswerActivity activity = answer(3);
        JSONObject question = send(activity, "Наберите ответ",
                () -> type(activity, R.id.text, "Чтобы разные классы\nделали одно дело."), 3);
        assertFalse(question.getString("status").isEmpty());
    }

    @Test
    public void eachAnswerSentWithoutServerSaysSo() throws Exception {
        AnswerActivity[] screens = {answer(0), answer(1), answer(2), answer(3)};
        // All four screens open while the server runs; only then does it stop, so each later send
        // reaches no server.
        server.stop();
        ((ViewGroup) ((ViewGroup) screens[0].findViewById(R.id.ll)).getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) screens[1].findViewById(R.id.ll)).getChildAt(0).performClick();
        type(screens[2], R.id.text, "main");
        type(screens[3], R.id.text, "Чтобы разные классы делали одно дело.");
        for (AnswerActivity screen : screens) {
            screen.findViewById(R.id.button).performClick();
            // waitForFailure resets the toast after seeing it, so the next pass waits for a fresh
            // one; each screen must stay open.
            waitForFailure();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void answeredQuestionOpensInProgressAndCannotBeSent() throws Exception {
        logIn();
        // The answer to question 104 is stored directly on the server before the list opens, so
        // row 3 arrives with a status.
        answer("104", "Чтобы разные классы делали одно дело.");
        QuestionsActivity questions = QuestionsTest.questions();
        CoursesTest.list(questions, R.id.list, 4).getChildAt(3).performClick();
        AnswerActivity activity = start(AnswerActivity.class, next(questions));
        // Instead of a form, the frame holds InProgressFragment, and the layout has no send
        // button.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.answer_frame) instanceof InProgressFragment);
        assertNull(activity.findViewById(R.id.button));
    }
}
