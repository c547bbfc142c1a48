// Stand-in for the ad listener of Google's ad SDK, which no registry here serves. The app overrides
// all five; the stand-in AdView only calls onAdFailedToLoad(int), with the failure's code.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
