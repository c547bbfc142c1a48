// Stand-in for the ad request of Google's ad SDK, which no registry here serves; built with
// new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
