/*
 * Tests RequestApiController, which sends a request built from a parameter map; the map's "url"
 * entry names the endpoint. Results go to the given listener, or to the activity when there is
 * none. An echo server records each request as one string of method, URI, content type and body,
 * so a test can compare how GET and POST encode the same parameters. The listener counts
 * completions and errors and keeps the last response and request code.
 */
package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.ValroTor.utils.RequestApiController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RequestApiControllerTest {

    private HttpServer server;
    /**
     * JUnit creates a new instance per test, so each test gets a new activity and listener.
     */
    private final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
    private final Listener listener = new Listener();
    /**
     * Written by the echo handler for the last request it received.
     */
    private String received;

    static class Listener implements RequestApiController.AsyncTaskCompleteListener {
        String response;
        int completed;
        int errors;
        int requestCode;

        @Override
        public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
            this.response = response;
            this.requestCode = requestCode;
            completed++;
        }

        @Override
        public void onError(Object error, boolean requestLoading, int requestCode) {
            this.requestCode = requestCode;
            errors++;
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serveEcho() throws Exception {
        server = ApiServer.serve(exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Four bytes, the length of "pong".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes());
            exchange.close();
        });
    }

    private static Map<String, String> request(String url) {
        Map<String, String> map = new HashMap<>();
        map.put("url", url);
        // The space is encoded as + both in the query and in the form body.
        map.put("q", "red cats");
        return map;
    }

    @Test
    public void getAppendsTheParametersToTheUrlAndPostSendsAForm() throws Exception {
        serveEcho();
        Map<String, String> map = request("http://jokes-api.example/search.php?");
        new RequestApiController(activity, map, false, 5, "GET", listener);
        assertTrue(Idle.until(() -> listener.completed == 1));
        // GET appends the encoded parameters right after the given URL, which already ends in ?,
        // and sends neither a content type nor a body.
        assertEquals("GET http://jokes-api.example/search.php?q=red+cats null ", received);
        assertEquals("pong", listener.response);
        assertEquals(5, listener.requestCode);
        // The url entry is removed from the caller's map, so it is never sent as a parameter.
        assertFalse(map.containsKey("url"));

        // POST sends the same parameter as a form-encoded body and leaves the URL unchanged.
        new RequestApiController(activity, request("http://jokes-api.example/search.php"), true, 6, "POST", listener);
        assertTrue(Idle.until(() -> listener.completed == 2));
        assertEquals("POST http://jokes-api.example/search.php application/x-www-form-urlencoded q=red+cats", received);
        assertEquals(6, listener.requestCode);
    }

    @Test
    public void withoutAListenerTheActivityGetsTheResult() throws Exception {
        server = ApiServer.serve(new File("stubs/api/photos"));
        Map<String, String> map = new HashMap<>();
        map.put("url", "http://jokes-api.example/jokes_api.php");

        // With request code 1001 and no listener, the answer reaches the activity, which lists the
        // three categories from the photos folder.
        new RequestApiController(activity, map, false, 1001, "POST");

        ListView listView = activity.findViewById(R.id.listView);
        assertTrue(Idle.until(() -> listView.getAdapter().getCount() == 3));
    }

    @Test
    public void offlineWithLoadingShowsADialogWhoseOkReachesOnErrorElseCompletesWithNull() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline with loading on: the dialog appears at once, and onError runs only after OK,
        // carrying request code 8.
        new RequestApiController(activity, request("http://jokes-api.example/x.php"), true, 8, "POST", listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_lost_message), shadowOf(dialog).getMessage().toString());
        assertEquals(0, listener.errors);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, listener.errors);
        assertEquals(8, listener.requestCode);

        // Offline with loading off: there is no dialog, and onTaskCompleted runs with a null
        // response before the constructor returns.
        new RequestApiController(activity, request("http://jokes-api.example/x.php"), false, 9, "POST", listener);
        assertEquals(1, listener.completed);
        assertNull(listener.response);
        assertEquals(9, listener.requestCode);
    }
}
