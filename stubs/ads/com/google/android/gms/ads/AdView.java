// Stand-in for the ad service's banner view, which no registry here serves: only the members the app
// calls. It is an empty view that requests nothing and never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // no ad is filled, so the banner takes no room
        setMeasuredDimension(0, 0);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
