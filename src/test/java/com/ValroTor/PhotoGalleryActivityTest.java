/*
 * Robolectric tests of the category grid and of BitmapLoaderList, which fills its thumbnails.
 * Downloaded images are expected in the app cache directory, named by the URL's hashCode; cached()
 * rebuilds that path so tests can seed the cache or inspect it. The ApiServer handlers record the
 * paths requested, send short or unsized bodies, or hold each answer on a latch. openCategory, png
 * and serveOnRelease are also used by FullScreenActivityTest.
 */
package com.ValroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ValroTor.entity.Cateogy;
import com.ValroTor.utils.BitmapLoaderList;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // The click passes the row's view, with position and id both set to the row number.
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The grid is built from the intent the row tap started, as the system would build it.
        return Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
    }

    static File cached(String url) {
        // The name is the URL's String.hashCode in decimal and must match the name the loader
        // writes.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), url.hashCode() + "");
    }

    private static View cell(GridView grid, int position) throws InterruptedException {
        // Waits for the cell to exist, then for its spinner to hide. The second wait's result is
        // ignored, so a cell that never finishes loading is still returned.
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
        // The up button is shown.
        assertTrue((activity.actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = cell(grid, 2);
        assertEquals(View.GONE, cell.findViewById(R.id.progress).getVisibility());
        assertNotNull(((ImageView) cell.findViewById(R.id.imgThumb)).getDrawable());
        // The third thumbnail was written to the cache under the hash of its URL.
        assertTrue(cached("http://jokes-api.example/photos/Ocean/ocean-3.png").isFile());
    }

    /** Opens the grid of a category with these thumbnails. */
    private static GridView gridOf(String... thumbs) {
        // The category is built in memory and passed in the intent, so no list request is needed.
        Cateogy category = new Cateogy();
        category.title = "Test";
        category.thumbImageList.addAll(List.of(thumbs));
        return Robolectric.buildActivity(PhotoGalleryActivity.class,
                new Intent().putExtra("category", category)).setup().get().findViewById(R.id.gridView);
    }

    @Test
    public void cachedFileIsShownShortDownloadIsDroppedBlankPathIsSkipped() throws Exception {
        List<String> requested = new ArrayList<>();
        server = ApiServer.serve(exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // Declares 1000 bytes but sends only 10, so every download from this server is short.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        // Seeds the cache so the first URL is shown without a request.
        Files.write(cached("http://jokes-api.example/cached.png").toPath(), png("Forest/forest-1.png"));

        GridView grid = gridOf("http://jokes-api.example/cached.png", "http://jokes-api.example/short.png", "  ");

        assertNotNull(((ImageView) cell(grid, 0).findViewById(R.id.imgThumb)).getDrawable());
        View failed = cell(grid, 1);
        // The short download hides the spinner, shows no image and leaves no cache file.
        assertEquals(View.GONE, failed.findViewById(R.id.progress).getVisibility());
        assertNull(((ImageView) failed.findViewById(R.id.imgThumb)).getDrawable());
        assertFalse(cached("http://jokes-api.example/short.png").exists());
        // The blank path is never requested and its spinner stays visible; only /short.png reached
        // the server.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.progress).getVisibility());
        assertEquals(List.of("/short.png"), requested);
    }

    static byte[] png(String path) throws IOException {
        return Files.readAllBytes(new File("stubs/api/photos/" + path).toPath());
    }

    /** Answers each request with the image once the test opens release. */
    static HttpServer serveOnRelease(byte[] png, CountDownLatch received, CountDownLatch release) throws IOException {
        return ApiServer.serve(exchange -> {
            received.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
    }

    @Test
    public void downloadWithoutAContentLengthIsShown() throws Exception {
        byte[] png = png("Forest/forest-1.png");
        server = ApiServer.serve(exchange -> {
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length
            // header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(png);
            exchange.close();
        });

        GridView grid = gridOf("http://jokes-api.example/chunked.png");

        assertNotNull(((ImageView) cell(grid, 0).findViewById(R.id.imgThumb)).getDrawable());
    }

    @Test
    public void slowDownloadIsNotDecodedEarlyNorShownInAViewReusedMeanwhile() throws Exception {
        byte[] slowPng = png("Forest/forest-1.png");
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = serveOnRelease(slowPng, received, release);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The loader runs on a plain Activity, so only its own behaviour is tested.
        BitmapLoaderList loader = new BitmapLoaderList(activity);
        String slow = "http://jokes-api.example/slow.png";
        String reused = "http://jokes-api.example/cached.png";
        // Seeds the cache for the second URL so it loads at once.
        Files.write(cached(reused).toPath(), png("Ocean/ocean-1.png"));
        ImageView cell = new ImageView(activity);
        ImageView other = new ImageView(activity);
        ProgressBar slowBar = new ProgressBar(activity);

        loader.queueFile(slow, cell, slowBar);
        // Starts the slow fetch into cell and waits until the server holds the request.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // Queues the same slow URL for a second view while the first fetch is still pending.
        loader.queueFile(slow, other, new ProgressBar(activity));
        // Reuses cell for the cached URL; its image shows before the slow answer is released.
        loader.queueFile(reused, cell, new ProgressBar(activity));
        assertTrue(Idle.until(() -> cell.getDrawable() != null));
        release.countDown();

        assertTrue(Idle.until(() -> slowBar.getVisibility() == View.GONE && other.getDrawable() != null));
        // other shows exactly the decoded PNG that was served, so the body was decoded only once
        // it was complete.
        assertTrue(((BitmapDrawable) other.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(slowPng, 0, slowPng.length)));
        // cell keeps the cached image: the late slow result is not applied to a view that was
        // reused meanwhile.
        assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cached(reused).getPath())));
    }
}
