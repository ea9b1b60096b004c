package com.gardevik.cloudt.rest.client.data;

/**
 * Stand-in for the maker's HMAC REST client library: where the licence file lies.
 */
public class HmacRestAuthInfo {

    private String licPath;

    public String getLicPath() {
        return licPath;
    }

    public void setLicPath(String licPath) {
        this.licPath = licPath;
    }
}
