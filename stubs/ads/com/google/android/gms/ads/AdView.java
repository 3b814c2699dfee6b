// Stand-in for the ad SDK's banner AdView, which is not served here: a plain, empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes no request: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
