/*
 * Robolectric tests of the all-courses and my-courses lists against the stub server. Helpers log
 * in, open the course list the way the launcher does, and wait until a RecyclerView shows a given
 * number of rows before touching it. The tests check row contents and the intent a row click
 * starts. They also check how unavailable courses and missing descriptions hide buttons, and that
 * an error status or an unreachable server closes the progress dialog.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class CoursesTest extends AppTest {

    /** Logs in and opens all courses as the launcher does for a logged-in user. */
    AllCoursesActivity allCourses() throws Exception {
        logIn();
        // MainActivity, seeing the stored login, starts AllCoursesActivity, and that intent is
        // then run with start.
        return start(AllCoursesActivity.class, next(start(MainActivity.class)));
    }

    /**
     * Polls the main looper through waitFor until exactly count rows are attached, failing with a
     * timeout after ten seconds.
     */
    static RecyclerView list(android.app.Activity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    @Test
    public void allCoursesListsServerCoursesAndOpensAnAvailableOne() throws Exception {
        AllCoursesActivity activity = allCourses();
        RecyclerView list = list(activity, R.id.all_courses_list, 3);
        assertEquals("Английский язык", text(list.getChildAt(1).findViewById(R.id.course_name)));

        list.getChildAt(0).performClick();
        Intent intent = next(activity);
        assertEquals(QuestionsActivity.class.getName(), intent.getComponent().getClassName());
        // The row passes the exam id and name that QuestionsActivity needs.
        assertEquals(1, intent.getIntExtra("exam_id", 0));
        assertEquals("Основы Java", intent.getStringExtra("exam_name"));
    }

    @Test
    public void unavailableCourseHasNoPlayButtonAndOpensNothing() throws Exception {
        AllCoursesActivity activity = allCourses();
        View math = list(activity, R.id.all_courses_list, 3).getChildAt(2);
        // Row 2 is the unavailable course: its play button is invisible, its info icon is gray,
        // and clicking it starts no activity.
        assertEquals(View.INVISIBLE, math.findViewById(R.id.play_button).getVisibility());
        ImageView info = math.findViewById(R.id.info_button);
        assertEquals(R.drawable.info_gray, shadowOf(info.getDrawable()).getCreatedFromResId());
        math.performClick();
        assertNull(next(activity));

        // a row scrolled onto an available course shows its buttons again
        RecyclerView list = activity.findViewById(R.id.all_courses_list);
        // Rebinding the same view holder to position 0 checks that the adapter resets visibility
        // and icon rather than keeping the previous row's state.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(math), 0);
        assertEquals(View.VISIBLE, math.findViewById(R.id.play_button).getVisibility());
        assertEquals(R.drawable.info, shadowOf(info.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void infoButtonShowsDescriptionAndHidesWithoutOne() throws Exception {
        RecyclerView list = list(allCourses(), R.id.all_courses_list, 3);
        // Row 1 has no description, so its info button stays hidden until the row is rebound to
        // course 0.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.info_button).getVisibility());
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 0);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.info_button).getVisibility());
        list.getChildAt(0).findViewById(R.id.info_button).performClick();
        waitForDialog("Описание", "Типы, классы и коллекции.");
    }

    @Test
    public void errorStatusShowsItsDialogAndClosesTheProgress() throws Exception {
        logIn();
        // USER_ID 7 was never registered, so the server answers with an error status.
        prefs().edit().putString("USER_ID", "7").apply();
        start(AllCoursesActivity.class);
        waitForDialog("Ошибка", "Пользователь не найден");
        MyCoursesActivity mine = start(MyCoursesActivity.class);
        // MyCoursesActivity, asked for the same unknown user, must still dismiss its progress
        // dialog.
        waitFor(() -> !mine.pDialog.isShowing());
    }

    @Test
    public void listsWithoutServerCloseTheProgressAndSaySo() throws Exception {
        logIn();
        server.stop();
        // pDialog is passed so that waitForFailure also checks the dialog has closed.
        waitForFailure(start(AllCoursesActivity.class).pDialog);
        waitForFailure(start(MyCoursesActivity.class).pDialog);
    }

    @Test
    public void myCoursesListTheAnsweredCoursesWithTheirMark() throws Exception {
        AllCoursesActivity activity = allCourses();
        // Two answers stored for the first course make it appear under my courses, with mark 5
        // expected.
        answer("101", "int");
        answer("102", "Thread");
        activity.findViewById(R.id.my_courses).performClick();
        MyCoursesActivity mine = start(MyCoursesActivity.class, next(activity));
        View course = list(mine, R.id.all_courses_list, 1).getChildAt(0);
        assertEquals("Основы Java", text(course.findViewById(R.id.course_name)));
        assertEquals("5", text(course.findViewById(R.id.mark)));
    }
}
