package com.gardevik.cloudt.rest.client.utils;

/**
 * Stand-in for the maker's HMAC REST client library.
 */
public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
