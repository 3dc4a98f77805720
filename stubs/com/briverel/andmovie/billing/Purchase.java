// Stand-in for Google Play in-app billing's purchase: there is no store here, so none is ever made.
package com.briverel.andmovie.billing;

public class Purchase {
    private final String sku, developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
