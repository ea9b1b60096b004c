package com.gardevik.cloudt.rest.client;

import com.gardevik.cloudt.rest.client.data.HmacRestAuthInfo;
import com.gardevik.cloudt.rest.client.data.RestResponseInfo;
import com.gardevik.cloudt.rest.client.exception.AuthenticateException;
import com.gardevik.cloudt.rest.client.exception.InvalidUriException;
import com.gardevik.cloudt.rest.client.exception.NoAuthenticateException;

/**
 * Stand-in for the maker's HMAC REST client library, which no registry serves: only the members
 * that GysRestClient calls. Every url here is a full URL.
 */
public interface RestServiceClient {

    void authenticate(HmacRestAuthInfo authInfo) throws AuthenticateException;

    String getRestRootAddress();

    RestResponseInfo get(String url) throws InvalidUriException, NoAuthenticateException;

    RestResponseInfo post(String url, String data) throws InvalidUriException, NoAuthenticateException;

    RestResponseInfo post(String url, String data, String contentType) throws InvalidUriException, NoAuthenticateException;

    RestResponseInfo put(String url, String data) throws InvalidUriException, NoAuthenticateException;

    RestResponseInfo put(String url, String data, String contentType) throws InvalidUriException, NoAuthenticateException;

    RestResponseInfo put(String url, byte[] data) throws InvalidUriException, NoAuthenticateException;
}
