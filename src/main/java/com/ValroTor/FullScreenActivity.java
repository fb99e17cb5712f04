/*
 * Shows a swipeable full-screen pager over the image URLs passed in the launching intent and acts
 * on the current image. Save, share and set-as-wallpaper each set a flag (isSave, isShare,
 * isSetAs) and post shareRun. shareRun fetches the current URL with Picasso, and the target's
 * callbacks act on and clear those flags. Saves and shares go through SaveImage, which writes a
 * JPEG into a folder named after the app under external storage. Shares then go out through
 * FileProvider. An interstitial is requested on every fifth page change and after save, share or
 * set as wallpaper.
 */
package com.ValroTor;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ValroTor.adapter.PhotoPreviewAdapter;
import com.ValroTor.utils.L;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FullScreenActivity extends BaseActivity {

    private PhotoPreviewAdapter fpAdapter = null;
    /**
     * Replaced in onCreate by the "list" extra; the pager adapter and every lookup by pager
     * position use it.
     */
    private ArrayList<String> list = new ArrayList<String>();
    private ViewPager pager;

    private File myDir;
    /**
     * Counts page selections and goes back to 0 when it reaches 5.
     */
    private int pageSwipeCount;
    /**
     * The action flags are set by the menu and the save dialog, and cleared by the Picasso target
     * callbacks or by SaveImage.
     */
    private boolean isSave;
    private boolean isShare;
    private boolean isSetAs;
    // Picasso holds a Target only weakly, so the one handed to it is kept here until it answers.
    private Target target;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        myDir = new File(baseDir, getString(R.string.app_name));
        // mkdir creates only the last folder level. A failure is only logged, and later writes
        // then fail inside SaveImage, which returns an empty path.
        if (!myDir.exists()) {
            if (myDir.mkdir()) {
                L.e("created");
            } else {
                L.e("unable to create directory");
            }
        }

        // PhotoGalleryActivity fills these extras: the full image URLs and the tapped position.
        list = getIntent().getExtras().getStringArrayList("list");
        int index = getIntent().getExtras().getInt("index");
        ColorDrawable cd = new ColorDrawable(0xFF000000);
        actionBar.setBackgroundDrawable(cd);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle("");
        // This replaces the base layout, so the banner is moved below. adMobLayout still refers to
        // the old strip.
        setContentView(R.layout.activity_fullscreen);

        // A view can have only one parent: addView throws IllegalStateException unless adView is
        // first taken out of the old strip.
        adMobLayout.removeAllViews();
        FrameLayout flTopAd = (FrameLayout) findViewById(R.id.flTopAd);
        flTopAd.addView(adView);


        //Initilize
        fpAdapter = new PhotoPreviewAdapter(this, list);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(fpAdapter);
        // The listener is attached afterwards, so this first jump to index is not counted as a
        // swipe.
        pager.setCurrentItem(index, true);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: selections 1 to 4 only count; the fifth makes the count 5, resets it to
                // 0 and requests an interstitial.
                pageSwipeCount = pageSwipeCount + 1;
                if (pageSwipeCount == 5) {
                    pageSwipeCount = 0;
                    displayInterstitial();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Created on the UI thread, so posted runnables run there after the current menu or dialog
     * callback has returned.
     */
    private Handler handler = new Handler();
    private Runnable shareRun = new Runnable() {
        @Override
        public void run() {
            onShareImage();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fullscreen_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                    // The interstitial is requested right away, while the save dialog is still
                    // open, not after the answer.
                    promptSave();
                    displayInterstitial();
                break;
            case R.id.action_share:
                isShare = true;
                handler.post(shareRun);
                break;
            case R.id.action_set_as:
                isSetAs = true;
                handler.post(shareRun);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only "Yes" sets isSave and starts the load; "No" leaves every flag unchanged.
     */
    private void promptSave() {
        new AlertDialog.Builder(this).setMessage(R.string.would_you_like_save).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSave = true;
                handler.post(shareRun);
            }
        }).setNegativeButton(R.string.no, null).create().show();
    }


    private void onShareImage() {
        // The Target is kept in the field at the same moment it is handed to Picasso, so a strong
        // reference lasts until a callback runs.
        Picasso.with(this).load(list.get(pager.getCurrentItem())).into(target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bmp, Picasso.LoadedFrom from) {
                // Wallpaper comes first. When isSetAs is set, this load does nothing for isSave or
                // isShare and leaves them as they were.
                if(isSetAs)
                {
                    isSetAs = false ;
                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    try {
                        // An IOException is only logged, and no toast appears. The interstitial
                        // below is still requested.
                        myWallpaperManager.setBitmap(bmp);
                        Toast.makeText(FullScreenActivity.this, "Image set as wallpaper", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    displayInterstitial();

                }else {

                    // Both save and share come through here. SaveImage returns an empty string on
                    // any failure, which drops both actions.
                    String path = SaveImage(bmp);
                    if (path.isEmpty()) {
                        isSave = false;
                        isShare = false;
                        Toast.makeText(FullScreenActivity.this, R.string.unable_get_image, Toast.LENGTH_LONG).show();
                    } else {
                        // A save with no share is already finished inside SaveImage, which also
                        // showed its toast. Only sharing needs more work here.
                        if (isShare) {
                            isShare = false;
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("image/*");
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // FileProvider turns the file into a content URI under the authority
                            // packageName + ".fileprovider". getUriForFile throws
                            // IllegalArgumentException if no provider has that authority or the
                            // file is outside its configured paths.
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FullScreenActivity.this, getPackageName() + ".fileprovider", new File(path)));
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
                            startActivity(Intent.createChooser(sharingIntent, "Share Image via"));
                            displayInterstitial();
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // The action that asked for the image is dropped, so it can't run with a later one.
                isSave = false;
                isShare = false;
                isSetAs = false;
                Toast.makeText(FullScreenActivity.this, R.string.unable_get_image, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The file name is the URL's last path segment; for example, ".../img/a1.jpg" becomes
     * myDir/a1.jpg. An existing file is reused as it is for a save, which only reports it, or for
     * a share. Otherwise the bitmap is written as JPEG at quality 90. Returns the absolute path,
     * or "" on any exception.
     */
    private String SaveImage(Bitmap finalBitmap) {
        String path = "";
        Uri uri = Uri.parse(list.get(pager.getCurrentItem()));
        String fname = uri.getLastPathSegment();
        File file = new File(myDir, fname);
        if (file.exists() && isSave) {
            isSave = false;
            Toast.makeText(this, "Already saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            path = file.getAbsolutePath();
        } else if (file.exists() && isShare) {
            path = file.getAbsolutePath();
        } else {
            try {
                // createNewFile returns false when the file already exists; the stream below
                // overwrites it anyway.
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                } finally {
                    // The finally closes the stream even when compress or flush throws; that
                    // exception still reaches the outer catch.
                    out.close();
                }

                if (file.exists()) {
                    L.e(file.getAbsolutePath());

                    if (isSave) {
                        isSave = false;

                        // register the saved image with the media store so it shows up in the gallery
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                        cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                        cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                        // The bucket id is the hash of the folder name, so every image in myDir
                        // falls in one album.
                        cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParentFile().getName().hashCode());
                        // The HEIGHT and WIDTH columns are set only on Jelly Bean (API 16) and
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            cv.put(MediaStore.Images.ImageColumns.HEIGHT, finalBitmap.getHeight());
                            cv.put(MediaStore.Images.ImageColumns.WIDTH, finalBitmap.getWidth());
                        }
                        ContentResolver cr = getContentResolver();
                        Uri ur = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (ur != null) {
                            L.i(ur.toString());
                        }

                        Toast.makeText(this, "Save to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                path = file.getAbsolutePath();
            } catch (Exception e) {
                path = "";
                e.printStackTrace();
            }
        }
        return path;
    }

}
