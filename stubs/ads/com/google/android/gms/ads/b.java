// Stand-in for the ad listener of Google's ad SDK, which no registry here serves. The app overrides
// what it needs: a(int) is a failed load with its code, d() a loaded ad.
package com.google.android.gms.ads;

public abstract class b {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
