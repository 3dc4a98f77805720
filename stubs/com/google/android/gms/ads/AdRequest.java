// Stand-in for Google Mobile Ads' request: it carries nothing, as no ad network is reachable here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
