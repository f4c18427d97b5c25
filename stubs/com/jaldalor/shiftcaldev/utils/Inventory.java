/*
 * Part of the plain stand-in for the store's billing service that always answers unpaid: the
 * purchases the account owns, which here is none.
 */
package com.jaldalor.shiftcaldev.utils;

import java.util.HashMap;

public class Inventory {

    HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
