// Stand-in for Google Play in-app billing's inventory: there is no store here, so it holds no purchase.
package com.briverel.andmovie.billing;

public class Inventory {
    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
