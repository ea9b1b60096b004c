package com.gardevik.cloudt.rest.client.data;

/**
 * Stand-in for the maker's HMAC REST client library: the outcome of one HTTP request.
 */
public class RestResponseInfo {

    private final boolean success;

    private final String stringContent;

    private final String errorMessage;

    public RestResponseInfo(boolean success, String stringContent, String errorMessage) {
        this.success = success;
        this.stringContent = stringContent;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStringContent() {
        return stringContent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
