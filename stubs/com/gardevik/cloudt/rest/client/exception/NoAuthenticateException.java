package com.gardevik.cloudt.rest.client.exception;

/**
 * Stand-in for the maker's HMAC REST client library.
 */
public class NoAuthenticateException extends Exception {

    public NoAuthenticateException(String message) {
        super(message);
    }
}
