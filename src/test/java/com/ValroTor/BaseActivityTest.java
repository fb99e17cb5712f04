/*
 * Robolectric tests of what GalleryActivity inherits from BaseActivity. The first test covers
 * which toast showResponseMessage picks from a JSON status. The second covers how the action-bar
 * title is set from HTML or a resource, and how the up button and the home item finish the screen.
 */
package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity; GalleryActivity serves as the concrete BaseActivity.
     */
    private final BaseActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();

    @Test
    public void showResponseMessageShowsTheServersMessageOnlyForStatusZero() throws Exception {
        // Only status 0 together with a message shows that message; a missing message or a
        // non-zero status falls back to the generic error string.
        activity.showResponseMessage(new JSONObject("{\"status\":0,\"message\":\"Photo added\"}"));
        assertEquals("Photo added", ShadowToast.getTextOfLatestToast());

        activity.showResponseMessage(new JSONObject("{\"status\":0}"));
        assertEquals(activity.getString(R.string.something_goes_wrong), ShadowToast.getTextOfLatestToast());

        activity.showResponseMessage(new JSONObject("{\"status\":1,\"message\":\"Photo added\"}"));
        assertEquals(activity.getString(R.string.something_goes_wrong), ShadowToast.getTextOfLatestToast());
        // Each call raises its own toast, so three calls leave three toasts.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void actionBarTitleBackButtonAndUpClosesTheScreen() {
        // The title is parsed as HTML: the tags are dropped and the entity decoded, so "<b>Red</b>
        // &amp; Blue" shows as "Red & Blue".
        activity.setActionTitle("<b>Red</b> &amp; Blue");
        assertEquals("Red & Blue", activity.actionBar.getTitle().toString());
        activity.setActionTitle(R.string.app_name);
        assertEquals(activity.getString(R.string.app_name), activity.actionBar.getTitle().toString());

        activity.showBackButton();
        assertTrue((activity.actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting the home item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
