/*
 * Part of the plain stand-in for the store's billing service that always answers unpaid: one
 * bought item, named by its product id (sku). The stand-in never makes one.
 */
package com.jaldalor.shiftcaldev.utils;

public class Purchase {

    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
