/*
 * Tests of the question list of the first course. Rows show their numbers and open the answer
 * screen with the question's data in the intent. Answered rows show a mark with stars, or an eye
 * while the answer is being checked. An unknown course or an unreachable server closes the
 * progress dialog. The static questions helper is shared with the answer tests and expects a
 * logged-in user.
 */
package org.obnotix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QuestionsTest extends AppTest {

    /** Opens the questions of the first course from all courses, for the logged-in user. */
    static QuestionsActivity questions() {
        AllCoursesActivity courses = start(AllCoursesActivity.class, next(start(MainActivity.class)));
        // Row 0 of the three courses is the first course, whose exam id is 1.
        CoursesTest.list(courses, R.id.all_courses_list, 3).getChildAt(0).performClick();
        return start(QuestionsActivity.class, next(courses));
    }

    @Test
    public void questionsShowTheirNumbersAndOpenTheAnswerScreen() throws Exception {
        logIn();
        QuestionsActivity activity = questions();
        assertEquals("Основы Java", text(activity.findViewById(R.id.name)));
        RecyclerView list = CoursesTest.list(activity, R.id.list, 4);
        assertEquals("Задание 4", text(list.getChildAt(3).findViewById(R.id.course_name)));

        list.getChildAt(1).performClick();
        Intent intent = next(activity);
        assertEquals(AnswerActivity.class.getName(), intent.getComponent().getClassName());
        // Row 1 passes its label, text, type, options, empty status and both ids as extras to
        // AnswerActivity.
        assertEquals("Задание 2", intent.getStringExtra("p"));
        assertEquals("Какие из них коллекции?", intent.getStringExtra("question"));
        assertEquals("checkbox", intent.getStringExtra("type"));
        assertArrayEquals(new String[]{"ArrayList", "Thread", "HashMap", "Math"}, intent.getStringArrayExtra("options"));
        assertEquals("", intent.getStringExtra("status"));
        assertEquals(102, intent.getIntExtra("question_id", 0));
        assertEquals(1, intent.getIntExtra("exam_id", 0));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answeredQuestionsShowTheEyeOrTheStarsWithTheMark() throws Exception {
        logIn();
        // Question 101 gets a mark, while 103 is a text answer that stays under check.
        answer("101", "int");
        answer("103", "main");
        RecyclerView list = CoursesTest.list(questions(), R.id.list, 4);
        ViewGroup marked = list.getChildAt(0).findViewById(R.id.ll);
        // Row 0 shows the mark text and then the stars image; row 2, still being checked, shows
        // only the eye; row 1, unanswered, shows nothing.
        assertEquals("5", text(marked.getChildAt(0)));
        assertEquals(R.drawable.bluestars, shadowOf(((ImageView) marked.getChildAt(1)).getDrawable()).getCreatedFromResId());
        ViewGroup checking = list.getChildAt(2).findViewById(R.id.ll);
        assertEquals(R.drawable.eye, shadowOf(((ImageView) checking.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(0, ((ViewGroup) list.getChildAt(1).findViewById(R.id.ll)).getChildCount());

        // a row scrolled onto a question without an answer keeps none of its icons
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        assertEquals(0, marked.getChildCount());
    }

    @Test
    public void refusedOrFailedQuestionsCloseTheProgress() throws Exception {
        logIn();
        // Exam 9 does not exist on the stub server, so it answers with an error status.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionsActivity.class).putExtra("exam_id", 9);
        QuestionsActivity activity = start(QuestionsActivity.class, intent);
        waitForDialog("Ошибка", "Курс не найден");
        assertFalse(activity.pDialog.isShowing());
        server.stop();
        // The same intent is started again after the server stops, so the failure path closes its
        // progress dialog too.
        waitForFailure(start(QuestionsActivity.class, intent).pDialog);
    }
}
