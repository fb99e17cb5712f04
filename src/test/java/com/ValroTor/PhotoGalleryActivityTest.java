package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ValroTor.entity.Cateogy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps a row of the start screen and opens the grid that the tap starts. */
    static PhotoGalleryActivity openCategory(int row) throws Exception {
        GalleryActivity gallery = GalleryActivityTest.answerPermission(PackageManager.PERMISSION_GRANTED);
        ListView listView = GalleryActivityTest.loadedList(gallery);
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
    }

    static File cached(String url) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), url.hashCode() + "");
    }

    private static View cell(GridView grid, int position) throws InterruptedException {
        assertTrue(Idle.until(() -> grid.getChildCount() > position));
        View cell = grid.getChildAt(position);
        Idle.until(() -> cell.findViewById(R.id.progress).getVisibility() == View.GONE);
        return cell;
    }

    @Test
    public void rowTapOpensTheCategorysGridOfDownloadedThumbnails() throws Exception {
        server = ApiServer.serve(new File("stubs/api/photos"));

        PhotoGalleryActivity activity = openCategory(1);

        assertEquals("Ocean", activity.actionBar.getTitle().toString());
        assertTrue((activity.actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = cell(grid, 2);
        assertEquals(View.GONE, cell.findViewById(R.id.progress).getVisibility());
        assertNotNull(((ImageView) cell.findViewById(R.id.imgThumb)).getDrawable());
        assertTrue(cached("http://jokes-api.example/photos/Ocean/ocean-3.png").isFile());
    }

    @Test
    public void cachedFileIsShownShortDownloadIsDroppedBlankPathIsSkipped() throws Exception {
        List<String> requested = new ArrayList<>();
        server = ApiServer.serve(exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        Cateogy category = new Cateogy();
        category.title = "Mixed";
        category.thumbImageList.add("http://jokes-api.example/cached.png");
        category.thumbImageList.add("http://jokes-api.example/short.png");
        category.thumbImageList.add("  ");
        Files.copy(new File("stubs/api/photos/Forest/forest-1.png").toPath(), cached(category.thumbImageList.get(0)).toPath());

        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class,
                new Intent().putExtra("category", category)).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);

        assertNotNull(((ImageView) cell(grid, 0).findViewById(R.id.imgThumb)).getDrawable());
        View failed = cell(grid, 1);
        assertEquals(View.GONE, failed.findViewById(R.id.progress).getVisibility());
        assertNull(((ImageView) failed.findViewById(R.id.imgThumb)).getDrawable());
        assertFalse(cached(category.thumbImageList.get(1)).exists());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.progress).getVisibility());
        assertEquals(List.of("/short.png"), requested);
    }
}
