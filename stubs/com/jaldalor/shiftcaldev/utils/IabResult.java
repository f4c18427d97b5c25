/*
 * Part of the plain stand-in for the store's billing service that always answers unpaid: the
 * outcome of a billing call, a response code (0 is success) and a message.
 */
package com.jaldalor.shiftcaldev.utils;

public class IabResult {

    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
