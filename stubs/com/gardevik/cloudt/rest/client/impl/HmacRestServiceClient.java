package com.gardevik.cloudt.rest.client.impl;

import com.gardevik.cloudt.rest.client.RestServiceClient;
import com.gardevik.cloudt.rest.client.data.HmacRestAuthInfo;
import com.gardevik.cloudt.rest.client.data.RestResponseInfo;
import com.gardevik.cloudt.rest.client.exception.AuthenticateException;
import com.gardevik.cloudt.rest.client.exception.InvalidUriException;
import com.gardevik.cloudt.rest.client.exception.NoAuthenticateException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the maker's HMAC REST client library. The licence file is a properties file with
 * rootAddress, accessKey and secretKey; each request is sent over HttpURLConnection with the header
 * "Authorization: HMAC accessKey:Base64(HmacSHA256(secretKey, METHOD + "\n" + path?query))".
 */
public class HmacRestServiceClient implements RestServiceClient {

    private static final String JSON = "application/json;charset=UTF-8";

    private static final HmacRestServiceClient INSTANCE = new HmacRestServiceClient();

    private String rootAddress;

    private String accessKey;

    private String secretKey;

    public static HmacRestServiceClient getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void authenticate(HmacRestAuthInfo authInfo) throws AuthenticateException {
        Properties licence = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(authInfo.getLicPath()))) {
            licence.load(reader);
        } catch (IOException | RuntimeException e) {
            throw new AuthenticateException("cannot read licence " + authInfo.getLicPath() + ": " + e);
        }
        for (String key : new String[]{"rootAddress", "accessKey", "secretKey"}) {
            if (licence.getProperty(key, "").isEmpty()) {
                throw new AuthenticateException("licence lacks " + key);
            }
        }
        rootAddress = licence.getProperty("rootAddress");
        accessKey = licence.getProperty("accessKey");
        secretKey = licence.getProperty("secretKey");
    }

    @Override
    public String getRestRootAddress() {
        return rootAddress;
    }

    @Override
    public RestResponseInfo get(String url) throws InvalidUriException, NoAuthenticateException {
        return send("GET", url, null, null);
    }

    @Override
    public RestResponseInfo post(String url, String data) throws InvalidUriException, NoAuthenticateException {
        return post(url, data, JSON);
    }

    @Override
    public RestResponseInfo post(String url, String data, String contentType) throws InvalidUriException, NoAuthenticateException {
        return send("POST", url, data.getBytes(StandardCharsets.UTF_8), contentType);
    }

    @Override
    public RestResponseInfo put(String url, String data) throws InvalidUriException, NoAuthenticateException {
        return put(url, data, JSON);
    }

    @Override
    public RestResponseInfo put(String url, String data, String contentType) throws InvalidUriException, NoAuthenticateException {
        return send("PUT", url, data.getBytes(StandardCharsets.UTF_8), contentType);
    }

    @Override
    public RestResponseInfo put(String url, byte[] data) throws InvalidUriException, NoAuthenticateException {
        return send("PUT", url, data, "application/octet-stream");
    }

    /**
     * Base64 of HmacSHA256(secretKey, text); the GYS server stand-in checks signatures with it too.
     */
    public static String sign(String secretKey, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized RestResponseInfo send(String method, String url, byte[] body, String contentType)
            throws InvalidUriException, NoAuthenticateException {
        if (secretKey == null) {
            throw new NoAuthenticateException("not authenticated: call authenticate first");
        }
        URL target;
        try {
            target = new URI(url).parseServerAuthority().toURL();
        } catch (Exception e) {
            throw new InvalidUriException("invalid url " + url + ": " + e.getMessage());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization",
                    "HMAC " + accessKey + ":" + sign(secretKey, method + "\n" + target.getFile()));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            String content = read(success ? connection.getInputStream() : connection.getErrorStream());
            return success ? new RestResponseInfo(true, content, null)
                    : new RestResponseInfo(false, content, "HTTP " + status + ": " + content);
        } catch (IOException e) {
            return new RestResponseInfo(false, null, e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
