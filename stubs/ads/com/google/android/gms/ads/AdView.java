// Stand-in for the AdView of Google's ad SDK, which no registry here serves. It has no ad to
// serve: every request fails with code 3 (no fill), reported to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad for the request: with nothing to serve, the listener hears of a failure. */
    public void loadAd(AdRequest request) {
        // The request is never read here; the real AdView uses it to fetch an ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }
}
