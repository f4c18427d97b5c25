/*
 * Pairs a numeric response code with a message so one value can carry both parts of a cloud reply.
 * The no-argument constructor leaves the code at 0 and the message null until the setters fill
 * them.
 */
package com.jaldalor.shiftcaldev.data;

/**
 * A class to hold some cloud response data
 */
public class CloudResponse {

    private int responseCode;
    private String responseMessage;

    public CloudResponse() {

    }

    public CloudResponse(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
