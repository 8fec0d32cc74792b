// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: a plain empty view, as no banner is ever served here. */
public class AdView extends View {
    /**
     * The real AdView is a ViewGroup; this is a plain View.
     */
    public AdView(Context context) {
        super(context);
    }
}
