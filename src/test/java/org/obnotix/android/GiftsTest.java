/*
 * Tests that both gifts screens, for logged-in users and for visitors, open from their menus and
 * send their button to the gifts web page, and that the visitor screen leads back to login and
 * registration.
 */
package org.obnotix.android;

import static org.junit.Assert.assertEquals;
import static org.obnotix.android.ScreensTest.assertLink;

import android.app.Activity;

import org.junit.Test;

public class GiftsTest extends AppTest {

    static final String GIFTS = "http://app.portal.example/gifts";

    /**
     * Clicks the view and returns the class name of the activity that click started.
     */
    static String nextScreen(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void loggedInGiftsOpenFromTheDrawerAndGoToTheGiftsPage() throws Exception {
        logIn();
        AllCoursesActivity courses = start(AllCoursesActivity.class, next(start(MainActivity.class)));
        courses.findViewById(R.id.gifts).performClick();
        LogginedGiftsActivity gifts = start(LogginedGiftsActivity.class, next(courses));
        assertLink(gifts, R.id.go_button, GIFTS);
    }

    @Test
    public void visitorGiftsOpenFromTheVisitorScreensAndLeadBack() {
        String unloggined = UnlogginedGiftsActivity.class.getName();
        // The gifts button of the registration screen leads to the visitor gifts screen.
        assertEquals(unloggined, nextScreen(start(RegistrationActivity.class), R.id.gifts));
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.gifts).performClick();
        UnlogginedGiftsActivity gifts = start(UnlogginedGiftsActivity.class, next(main));
        assertLink(gifts, R.id.go_button, GIFTS);
        assertEquals(MainActivity.class.getName(), nextScreen(gifts, R.id.au));
        assertEquals(RegistrationActivity.class.getName(), nextScreen(gifts, R.id.register));
    }
}
