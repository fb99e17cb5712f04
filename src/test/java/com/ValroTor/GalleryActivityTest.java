/*
 * Robolectric tests of the start screen. The screen asks for storage write permission and stores
 * the answer in preferences. With the permission granted, it fetches the categories from the API
 * into a ListView. Each test starts its own ApiServer, either over a temporary photos folder or
 * with a handler that answers badly, and stopServer stops whichever one was started. The failure
 * tests expect a connection-error dialog or a toast with the parse error. answerPermission and
 * loadedList are also used by PhotoGalleryActivityTest.
 */
package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that never start a server leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Checks that the first permission asked for is WRITE_EXTERNAL_STORAGE. It then feeds the
     * result back with the same request code, so the activity treats it as the answer to its own
     * request.
     */
    static GalleryActivity answerPermission(int result) {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        return activity;
    }

    static ListView loadedList(GalleryActivity activity) throws InterruptedException {
        ListView listView = activity.findViewById(R.id.listView);
        // The list fills only after a network round trip, so the looper is pumped until the
        // adapter has rows.
        assertTrue(Idle.until(() -> listView.getAdapter().getCount() > 0));
        return listView;
    }

    @Test
    public void grantedPermissionListsTheApisCategoriesByTitle() throws Exception {
        File photos = tmp.newFolder("photos");
        new File(photos, "Forest").mkdir();
        // A folder name with markup shows that titles are parsed as HTML: "Sea &amp; <b>Sky" is
        // displayed as "Sea & Sky".
        new File(photos, "Sea &amp; <b>Sky").mkdir();
        server = ApiServer.serve(photos);

        GalleryActivity activity = answerPermission(PackageManager.PERMISSION_GRANTED);
        ListView listView = loadedList(activity);

        assertTrue(activity.pref.getBoolean("write_permission", false));
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Forest", ((TextView) listView.getAdapter().getView(0, null, listView)).getText().toString());
        assertEquals("Sea & Sky", ((TextView) listView.getAdapter().getView(1, null, listView)).getText().toString());
    }

    @Test
    public void deniedPermissionToastsAndRequestsNothing() {
        GalleryActivity activity = answerPermission(PackageManager.PERMISSION_DENIED);

        // The default of true means this passes only if the denial actually wrote false.
        assertFalse(activity.pref.getBoolean("write_permission", true));
        assertEquals(activity.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
        // every request shows a dialog, the loading one or an error
        assertNull(ShadowDialog.getLatestDialog());
    }

    private GalleryActivity launchWithPermission() {
        // Granting the permission up front skips the prompt, so the activity goes straight to its
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    private static String errorDialogMessage() throws InterruptedException {
        // The progress dialog shows while the request runs; the wait lasts until another dialog
        // replaces it.
        assertTrue(Idle.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Offline and failed requests share one title; only the message tells them apart.
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_title),
                shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void offlineShowsTheConnectionLostDialog() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, isNetworkAvailable returns false before any request is sent.
        shadowOf(cm).setActiveNetworkInfo(null);

        GalleryActivity activity = launchWithPermission();

        assertEquals(activity.getString(R.string.connection_lost_message), errorDialogMessage());
    }

    @Test
    public void errorAnswerOrUnreachableApiShowsTheTimeoutDialog() throws Exception {
        server = ApiServer.serve(exchange -> {
            // A 500 with no body is treated like a timeout.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        GalleryActivity activity = launchWithPermission();
        assertEquals(activity.getString(R.string.connection_timeout), errorDialogMessage());

        server.stop(0);
        // A new activity repeats the request with no server listening, which gives the same
        // message.
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(activity.getString(R.string.connection_timeout), errorDialogMessage());
    }

    /**
     * Answers every request with status 200, the exact content length and these bytes.
     */
    private static HttpServer serveBody(byte[] body) throws IOException {
        return ApiServer.serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void answerThatIsNotAJsonArrayToastsTheParseError() throws Exception {
        byte[] body = "<html>busy</html>".getBytes();
        server = serveBody(body);
        String parseError = null;
        // The expected toast is JSONArray's own exception message for the same body, so the test
        // does not depend on its wording.
        try {
            new JSONArray(new String(body));
        } catch (JSONException e) {
            parseError = e.getMessage();
        }

        GalleryActivity activity = launchWithPermission();

        assertTrue(Idle.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals(parseError, ShadowToast.getTextOfLatestToast());
        // Nothing is listed when the whole answer fails to parse.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void answerWithABadLaterEntryKeepsTheEntriesBeforeItListed() throws Exception {
        // The second entry has no title, so parsing stops there.
        byte[] body = "[{\"id\":1,\"title\":\"Forest\",\"thumb_url\":\"\",\"has_images\":0},{\"id\":2}]".getBytes();
        server = serveBody(body);

        ListView listView = loadedList(launchWithPermission());
        // Idling once more lets the list lay out its first row before it is read.
        shadowOf(listView.getContext().getMainLooper()).idle();

        // The entry parsed before the failure stays listed, and the JSON error for the missing key
        // is toasted.
        assertEquals("Forest", ((TextView) listView.getChildAt(0)).getText().toString());
        assertEquals("No value for title", ShadowToast.getTextOfLatestToast());
    }
}
