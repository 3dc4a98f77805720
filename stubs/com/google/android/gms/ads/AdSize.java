// Stand-in for Google Mobile Ads' banner sizes: no ad network is reachable here, so no size is ever filled.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
