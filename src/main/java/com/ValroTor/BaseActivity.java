/*
 * Base activity for the app's screens. onCreate sets a shared layout with a content frame
 * (flContainer) and an ad strip (adMobLayout), loads a smart banner into the strip, and exposes
 * preferences, action bar and inflater to subclasses, which call super.onCreate first and then add
 * their own views. The banner follows the activity's resume, pause and destroy. initAd loads an
 * interstitial that shows itself once loaded unless isAdDisplay is set. displayInterstitial shows
 * an ad that has already loaded, or resets that flag and starts a new load.
 */
package com.ValroTor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    public SharedPreferences pref;
    public ActionBar actionBar;
    public LayoutInflater inflater;
    public FrameLayout flContainer;
    public AdView adView;

    protected LinearLayout adMobLayout;
    public InterstitialAd interstitial;
    /**
     * Becomes true once an interstitial has been closed, which stops later loads from popping up
     * on their own; displayInterstitial sets it back to false before it loads again.
     */
    private boolean isAdDisplay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        inflater = LayoutInflater.from(this);
        actionBar = getSupportActionBar();

        // flContainer and adMobLayout come from this layout; a subclass that calls setContentView
        // again has to reattach adView to its own layout.
        setContentView(R.layout.activity_base);
        flContainer = (FrameLayout) findViewById(R.id.rlAddView);
        adMobLayout = (LinearLayout) findViewById(R.id.lladverties);

        // adView is created here, before onResume, onPause and onDestroy use it, so those calls
        // never see it unset.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admobbottom));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adMobLayout.addView(adView);

    }


    /**
     * Html.fromHtml lets titles carry markup or entities, such as category titles from the server.
     */
    @SuppressWarnings("deprecation")
    public void setActionTitle(String title) {
        actionBar.setTitle(Html.fromHtml(title));
    }

    public void setActionTitle(int title) {
        actionBar.setTitle(title);
    }

    public void showBackButton() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen; the item still goes on to the superclass through the
                // return below.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A status of 0 with a "message" shows that message. A status of 0 without one, or any other
     * status, shows the generic error. A missing or non-numeric "status" throws JSONException to
     * the caller.
     */
    public void showResponseMessage(JSONObject json) throws JSONException {
        if (json.getInt("status") == 0) {
            if (json.has("message")) {
                showToast(json.getString("message"));
            } else {
                showToast(R.string.something_goes_wrong);
            }
        } else {
            showToast(R.string.something_goes_wrong);
        }
    }


    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    // banner
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    public void initAd() {
        // admob interstitial, shown as soon as it has loaded unless already displayed

        interstitial = new InterstitialAd(this);
        // Each call builds a new InterstitialAd and replaces the field, so displayInterstitial
        // only checks the latest one.
        interstitial.setAdUnitId(getString(R.string.admodfull));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Example: on the first initAd the flag is false, so the ad shows as soon as it
                // loads. After it is closed, a later initAd only loads, and displayInterstitial
                // shows that ad.
                if (!isAdDisplay) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                isAdDisplay = true;
            }
        });
    }

    public void displayInterstitial() {
        // A loaded ad is shown at once. Otherwise a new one is requested, and with the flag
        // cleared it shows itself when it arrives.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        } else {
            isAdDisplay = false;
            initAd();
        }
    }

}
