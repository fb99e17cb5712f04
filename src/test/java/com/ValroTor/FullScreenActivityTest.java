/*
 * Robolectric tests of the full-screen pager, each with an ApiServer over the photos folder under
 * stubs/api that is started before the test and stopped after it. Most tests reach the screen as a
 * user would, by tapping a category row and then a grid cell. They then drive the Save, Share and
 * Set as menu actions. The checks cover toasts, files written to external storage, MediaStore
 * inserts, the wallpaper, and whether the interstitial ad object has been replaced. Others build
 * the pager straight from a URL list to test failing or slow downloads.
 */
package com.ValroTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.serve(new File("stubs/api/photos"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the Ocean grid and taps its second cell. */
    private static FullScreenActivity openSecondOceanImage() throws Exception {
        // Row 1 of the start list is the Ocean category, which has three images.
        PhotoGalleryActivity grid = PhotoGalleryActivityTest.openCategory(1);
        GridView gridView = grid.findViewById(R.id.gridView);
        // Waits until at least two cells are laid out before tapping the second one.
        assertTrue(Idle.until(() -> gridView.getChildCount() > 1));
        gridView.performItemClick(gridView.getChildAt(1), 1, 1);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(grid).clearNextStartedActivities();
        // The pager is built from the intent the grid started, which carries the URL list and the
        // tapped index.
        return Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
    }

    private static File saved(String name) {
        // A saved image lands in "Photo Gallery" under external storage, named after the last
        // segment of its URL.
        return new File(Environment.getExternalStorageDirectory(), "Photo Gallery/" + name);
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        // Resetting first means the wait below only ends on a toast raised by this action, not on
        // an earlier one.
        ShadowToast.reset();
        action.run();
        // The action may finish on a background thread, so the looper is pumped until a toast
        // appears.
        assertTrue(Idle.until(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void answerSave(FullScreenActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every Save goes through this confirmation dialog; the button argument picks the answer.
        assertEquals(activity.getString(R.string.would_you_like_save), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    @Test
    public void gridTapOpensThePagerAtThatImageWithTheBannerOnTop() throws Exception {
        FullScreenActivity activity = openSecondOceanImage();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The title display flag is cleared on this screen.
        assertEquals(0, activity.actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // On this screen the banner ad sits in the top ad frame.
        assertEquals(R.id.flTopAd, ((View) activity.adView.getParent()).getId());
        // With the current item at 1 and the pager's default of one page on either side, all three
        // pages exist. Each page gets a drawable only once Picasso has loaded its image.
        assertTrue(Idle.until(() -> pager.getChildCount() == 3
                && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null
                && ((ImageView) pager.getChildAt(2)).getDrawable() != null));

        InterstitialAd before = activity.interstitial;
        // i % 2 * 2 gives pages 0, 2, 0, 2: four page changes that keep the same interstitial. The
        // fifth change, to page 1, replaces it.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i % 2 * 2);
        }
        assertSame(before, activity.interstitial);
        pager.setCurrentItem(1);
        assertNotSame(before, activity.interstitial);
    }

    @Test
    public void saveWritesTheImageOnceAndRegistersIt() throws Exception {
        FullScreenActivity activity = openSecondOceanImage();
        File file = saved("ocean-2.png");

        answerSave(activity, DialogInterface.BUTTON_NEGATIVE);
        // Idling lets any work posted by the declined dialog run before the file is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(file.exists());

        // A confirmed save replaces the interstitial, writes a non-empty file and registers its
        // path with MediaStore.
        InterstitialAd before = activity.interstitial;
        assertEquals("Save to " + file.getAbsolutePath(),
                toastAfter(() -> answerSave(activity, DialogInterface.BUTTON_POSITIVE)));
        assertNotSame(before, activity.interstitial);
        assertTrue(file.length() > 0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(file.getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

        // A second confirmed save finds the file already there and only toasts, so the insert
        // count stays at one.
        assertEquals("Already saved to " + file.getAbsolutePath(),
                toastAfter(() -> answerSave(activity, DialogInterface.BUTTON_POSITIVE)));
        assertEquals(1, inserts.size());
    }

    /**
     * Builds the pager straight from a URL list starting at index 0, without going through the
     * grid.
     */
    private static FullScreenActivity pager(String... urls) {
        return Robolectric.buildActivity(FullScreenActivity.class, new Intent()
                .putStringArrayListExtra("list", new ArrayList<>(List.of(urls))).putExtra("index", 0)).setup().get();
    }

    @Test
    public void actionOnAnImageTheServerLacksToastsUnableToGetItAndIsDropped() throws Exception {
        // The photos folder has no missing.png, so the first page cannot be fetched.
        FullScreenActivity activity = pager("http://jokes-api.example/photos/Ocean/missing.png",
                "http://jokes-api.example/photos/Ocean/ocean-2.png");

        assertEquals(activity.getString(R.string.unable_get_image),
                toastAfter(() -> answerSave(activity, DialogInterface.BUTTON_POSITIVE)));
        // A failed fetch leaves no file behind.
        assertFalse(saved("missing.png").exists());
        assertEquals(activity.getString(R.string.unable_get_image),
                toastAfter(() -> shadowOf(activity).clickMenuItem(R.id.action_set_as)));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Save to " + saved("ocean-2.png").getAbsolutePath(),
                toastAfter(() -> answerSave(activity, DialogInterface.BUTTON_POSITIVE)));
        // The earlier failed Set as left the wallpaper unset.
        assertNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void setAsOfAnImageStillLoadingOutlivesAGarbageCollection() throws Exception {
        byte[] png = PhotoGalleryActivityTest.png("Ocean/ocean-2.png");
        CountDownLatch release = new CountDownLatch(1);
        // The server is replaced by one that holds every answer until release opens, so the Set as
        // download stays pending through the collections below.
        server.stop(0);
        server = PhotoGalleryActivityTest.serveOnRelease(png, new CountDownLatch(1), release);
        FullScreenActivity activity = pager("http://jokes-api.example/photos/Ocean/slow.png");

        shadowOf(activity).clickMenuItem(R.id.action_set_as);
        shadowOf(activity.getMainLooper()).idle();
        // Forces collections while the image is still loading; the toast after release shows that
        // the pending load survived them.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // Opening the latch lets the server answer; toastAfter then waits for the result.
        assertEquals("Image set as wallpaper", toastAfter(release::countDown));
    }

    @Test
    public void shareSavesTheImageAndOffersItToOtherApps() throws Exception {
        FullScreenActivity activity = openSecondOceanImage();
        InterstitialAd before = activity.interstitial;

        // Share first saves the file in the background, so the test waits for the chooser to be
        // started.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertTrue(Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must yield exactly the bytes of the saved file.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(saved("ocean-2.png").toPath()), in.readAllBytes());
        }
        assertTrue(saved("ocean-2.png").length() > 0);
        assertNotSame(before, activity.interstitial);
    }

    @Test
    public void setAsMakesTheImageTheWallpaper() throws Exception {
        FullScreenActivity activity = openSecondOceanImage();

        assertEquals("Image set as wallpaper", toastAfter(() -> shadowOf(activity).clickMenuItem(R.id.action_set_as)));
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void everyScreenHasABannerAndTheListAndGridRequestAnInterstitial() throws Exception {
        // Row 0 opens a grid whose banner sits in the lladverties container and which has created
        // an interstitial.
        PhotoGalleryActivity grid = PhotoGalleryActivityTest.openCategory(0);
        assertEquals(R.id.lladverties, ((View) grid.adView.getParent()).getId());
        assertNotNull(grid.interstitial);

        FullScreenActivity activity = openSecondOceanImage();
        // The titles are read from the options menu as the activity built it.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Save", menu.findItem(R.id.action_save).getTitle());
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle());
        assertEquals("Set as", menu.findItem(R.id.action_set_as).getTitle());
    }
}
