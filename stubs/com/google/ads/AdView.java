// Stand-in for the ad service's banner view, which can't be had here: loadAd records in a log
// line that an ad was asked for, and the view shows nothing more.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "ad requested for " + getContext().getPackageName());
    }

    public void destroy() {
    }
}
