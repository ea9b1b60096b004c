package com.gardevik.cloudt.rest.client.exception;

/**
 * Stand-in for the maker's HMAC REST client library.
 */
public class AuthenticateException extends Exception {

    public AuthenticateException(String message) {
        super(message);
    }
}
