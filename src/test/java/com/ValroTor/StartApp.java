/*
 * Drives the app under Robolectric as a scripted user and prints each screen as text. start()
 * starts the photo server first, so its proxy settings are in place before the launcher activity
 * opens and any request it makes goes to that server. It then grants the permission prompt, waits
 * for the loading dialog to go and prints the category list. Next it runs the steps property one
 * step at a time: the local screen variable carries the current activity between steps, and each
 * step either acts on it or replaces it with the activity its tap started. open and started turn a
 * started intent into a live activity, while showGrid, showPage and showSaved wait for loading to
 * settle and then print the grid, the pager or the saved file.
 */
package com.ValroTor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

/**
 * The start, not a test: serves a folder of photos with the API stand-in, launches the app's
 * launcher activity in Robolectric, answers the storage-permission prompt as a user who taps Allow,
 * and prints what the start screen then shows. Run it with `mvn -B -q test-compile exec:exec`,
 * adding -Dphotos=FOLDER for a folder of one's own, and -Dsteps="open 2; view 1; swipe; save" for
 * what a user then taps (see README); each step prints what the screen shows after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Needs the photo folder as args[0]; without it the array access throws before any test runs.
     * Only the start method is run, each failure's trace is printed, and the exit code is 0 on
     * success or 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("photos", args[0]);
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.serve(new File(System.getProperty("photos")));
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent names the launcher activity explicitly, which open needs to
        // load the class by name.
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // This is null when the activity asked for no permission, and then the grant is skipped.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        if (prompt != null) {
            System.out.println("Permission prompt: " + String.join(", ", prompt.requestedPermissions) + " -> Allow");
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every permission is reported as granted.
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[prompt.requestedPermissions.length]);
        }
        // The condition also holds at once when no dialog was ever shown, because null is not an
        // instance of ProgressDialog.
        Idle.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        // Drops any activity started during startup, so the next started() call picks up the one
        // that the tapped row started.
        shadowOf(activity).clearNextStartedActivities();

        System.out.println("Action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter rows = listView.getAdapter();
        // getView with a null convertView builds a fresh row for each position; the cast assumes
        // the rows are TextViews.
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) rows.getView(i, null, listView)).getText());
        }
        if (rows.getCount() == 0) {
            System.out.println("No categories listed.");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        // Starts as the launcher activity; "open" replaces it with the grid activity and "view"
        // with the pager activity, and the other steps act on whatever it holds.
        Activity screen = activity;
        // The steps property must be set, even to an empty string, because trim is called on it
        // directly. For example " open 2; view 1 ;swipe" splits into "open 2", "view 1" and
        // "swipe". An empty property gives one empty step, which hits case "" and does nothing.
        for (String step : System.getProperty("steps").trim().split("\\s*;\\s*")) {
            String[] words = step.split("\\s+");
            if (!step.isEmpty()) {
                System.out.println("> " + step);
            }
            // Clears the previous toast, so the toast conditions below only see toasts raised by
            // this step.
            ShadowToast.reset();
            switch (words[0]) {
                case "open":
                    // Steps are 1-based and click positions 0-based, so "open 2" clicks position
                    // 1. The click always goes to the launcher's list, whatever screen currently
                    // holds.
                    listView.performItemClick(new View(activity), Integer.parseInt(words[1]) - 1, 0);
                    // Takes the activity the launcher started for that row; the cast requires it
                    // to be a BaseActivity.
                    screen = showGrid((BaseActivity) started(activity));
                    break;
                case "view":
                    // Only works once screen is the grid activity, that is after an "open" step;
                    // on any other screen there is no gridView.
                    GridView grid = screen.findViewById(R.id.gridView);
                    grid.performItemClick(new View(screen), Integer.parseInt(words[1]) - 1, 0);
                    screen = started(screen);
                    showPage(screen);
                    break;
                case "swipe":
                    ViewPager pager = screen.findViewById(R.id.pager);
                    // ViewPager clamps the index, so a swipe on the last page stays on that page.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    showPage(screen);
                    break;
                case "save":
                    shadowOf(screen).clickMenuItem(R.id.action_save);
                    // The latest alert dialog is taken as the save question, and the step presses
                    // its positive button.
                    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("Dialog: " + shadowOf(question).getMessage() + " -> Yes");
                    question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    Idle.until(() -> ShadowToast.getLatestToast() != null);
                    showSaved(screen);
                    break;
                case "share":
                    shadowOf(screen).clickMenuItem(R.id.action_share);
                    // The lambda below cannot capture screen, because screen is reassigned, so it
                    // reads this effectively final copy instead.
                    Activity from = screen;
                    // Peeking leaves the intent queued, so getNextStartedActivity can still take
                    // it on the next line.
                    Idle.until(() -> shadowOf(from).peekNextStartedActivity() != null);
                    Intent chooser = shadowOf(screen).getNextStartedActivity();
                    // The chooser carries the send intent in EXTRA_INTENT. Without a chooser an
                    // empty Intent is used, so the line prints nulls instead of failing.
                    Intent send = chooser == null ? new Intent() : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("Chooser: " + (chooser == null ? "none" : chooser.getStringExtra(Intent.EXTRA_TITLE))
                            + "; " + send.getAction() + " " + send.getType() + ", stream " + send.getParcelableExtra(Intent.EXTRA_STREAM)
                            + ", text \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");
                    showSaved(screen);
                    break;
                case "wallpaper":
                    shadowOf(screen).clickMenuItem(R.id.action_set_as);
                    Idle.until(() -> ShadowToast.getLatestToast() != null);
                    // Reads the bitmap that Robolectric's wallpaper shadow recorded for the system
                    // wallpaper, or null if none was set.
                    Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; wallpaper "
                            + (wallpaper == null ? "none" : wallpaper.getWidth() + "x" + wallpaper.getHeight()));
                    break;
                case "":
                    break;
                default:
                    // An unknown step only prints the list of known steps, and the loop goes on
                    // with the next step.
                    System.out.println("Unknown step; steps: open ROW, view CELL, swipe, save, share, wallpaper");
            }
        }
        server.stop(0);
    }

    /**
     * Consumes the intent that the given activity started most recently; if it started none, the
     * intent is null and open fails.
     */
    private static Activity started(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    private static Activity open(Intent intent) {
        try {
            // Class.forName needs an explicit component in the intent, and asSubclass rejects any
            // class that is not an Activity. setup() drives the activity through create, start and
            // resume.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reports the drawable's intrinsic size, for example "image 640x480", or "no image" while the
     * view is still empty.
     */
    private static String image(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable == null ? "no image" : "image " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    private static Activity showGrid(BaseActivity screen) throws InterruptedException {
        GridView grid = screen.findViewById(R.id.gridView);
        // The condition holds once every visible cell's progress view is GONE and there is at
        // least one cell, or the adapter is empty.
        Idle.until(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return grid.getChildCount() > 0 || grid.getAdapter().isEmpty();
        });
        // The Up arrow counts as shown when the DISPLAY_HOME_AS_UP bit is set in the display
        // options.
        System.out.println("Action bar: " + screen.actionBar.getTitle() + " (Up shown: "
                + ((screen.actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) + ")");
        System.out.println("Grid: " + grid.getAdapter().getCount() + " cells, " + grid.getChildCount() + " on screen");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Pairs on-screen child i with adapter item i.
            System.out.println("Cell " + (i + 1) + ": " + grid.getAdapter().getItem(i) + " - "
                    + image(cell.findViewById(R.id.imgThumb)) + ", progress "
                    + (cell.findViewById(R.id.progress).getVisibility() == View.GONE ? "hidden" : "shown"));
        }
        return screen;
    }

    private static void showPage(Activity screen) throws InterruptedException {
        ViewPager pager = screen.findViewById(R.id.pager);
        ArrayList<String> list = screen.getIntent().getStringArrayListExtra("list");
        // A one-element array serves as a holder that the lambda can write the current page into.
        ImageView[] current = new ImageView[1];
        Idle.until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Pages sit side by side and the pager scrolls so that the current page's left
                // edge equals scrollX. For example, with a 480-pixel width, page 2 has left 480
                // when scrollX is 480. Requiring a nonzero width keeps every page of a pager that
                // has not been laid out, all at left 0, from matching.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getWidth() > 0) {
                    current[0] = (ImageView) pager.getChildAt(i);
                }
            }
            return current[0] != null && current[0].getDrawable() != null;
        });
        // The banner counts as at the top when the ad view's parent has the id flTopAd.
        System.out.println("Page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ": "
                + list.get(pager.getCurrentItem()) + " - " + (current[0] == null ? "no page" : image(current[0])) + "; banner at the top: "
                + (((View) ((BaseActivity) screen).adView.getParent()).getId() == R.id.flTopAd));
    }

    private static void showSaved(Activity screen) throws Exception {
        ViewPager pager = screen.findViewById(R.id.pager);
        String url = screen.getIntent().getStringArrayListExtra("list").get(pager.getCurrentItem());
        // The path is the app name folder on external storage plus the URL's last segment; for
        // example, .../photos/Cats/a.jpg gives <app_name>/a.jpg.
        File file = new File(Environment.getExternalStorageDirectory(),
                screen.getString(R.string.app_name) + "/" + Uri.parse(url).getLastPathSegment());
        // A missing file gives no bytes, decodeByteArray then returns null, and the line prints "
        // - none".
        byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The first two bytes are only read when decoding succeeded, so they exist. JPEG files
        // always begin with FF D8.
        System.out.println("File: " + file + (bitmap == null ? " - none" : " - " + bytes.length + " bytes, "
                + ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "JPEG " : "not JPEG ")
                + bitmap.getWidth() + "x" + bitmap.getHeight()));
    }
}
