// Stand-in for the ad request of Google's ad SDK, which no registry here serves; built with
// new d_2.a().a().
package com.google.android.gms.ads;

public class d_2 {
    public static class a {
        public d_2 a() {
            return new d_2();
        }
    }
}
