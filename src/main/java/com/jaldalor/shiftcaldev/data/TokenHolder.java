/*
 * Keeps one shared token string with the time it was set, and reports whether 30 minutes have not
 * yet passed since then.
 */
package com.jaldalor.shiftcaldev.data;

public class TokenHolder {
    private static TokenHolder holder = new TokenHolder();
    private String token = null;
    private long start = 0;
    private final long refreshTime = 30 * 60 * 1000;

    public TokenHolder() {

    }

    public static TokenHolder getHolder() {
        if (holder == null)
            holder = new TokenHolder();
        return holder;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        start = System.currentTimeMillis();
    }

    /**
     * Before any setToken, start is 0, so the difference is the full epoch time and the result is
     * false; after setToken it is true for under 1,800,000 ms.
     */
    public boolean isValid() {
        long current = System.currentTimeMillis();
        if (current - start < refreshTime) {
            return true;
        } else {
            return false;
        }
    }
}
