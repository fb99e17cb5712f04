package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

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
        assertTrue(Idle.until(() -> listView.getAdapter().getCount() > 0));
        return listView;
    }

    @Test
    public void grantedPermissionListsTheApisCategoriesByTitle() throws Exception {
        File photos = tmp.newFolder("photos");
        new File(photos, "Forest").mkdir();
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

        assertFalse(activity.pref.getBoolean("write_permission", true));
        assertEquals(activity.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
        // every request shows a dialog, the loading one or an error
        assertNull(ShadowDialog.getLatestDialog());
    }
}
