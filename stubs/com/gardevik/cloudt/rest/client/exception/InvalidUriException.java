package com.gardevik.cloudt.rest.client.exception;

/**
 * Stand-in for the maker's HMAC REST client library.
 */
public class InvalidUriException extends Exception {

    public InvalidUriException(String message) {
        super(message);
    }
}
