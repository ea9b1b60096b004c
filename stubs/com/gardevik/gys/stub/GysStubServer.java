package com.gardevik.gys.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.cloudt.rest.client.impl.HmacRestServiceClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GYS server, which cannot be had: a JDK HttpServer on 127.0.0.1 that issues the
 * licence file, checks each request's HMAC signature, hands out signed upload URLs, stores the
 * uploaded files, and keeps the body of any other PUT or POST for a GET of the same path.
 */
public class GysStubServer {

    private static final String PUT_SIGNATURES_URL = "/api/inspection/v1.0/fs/put-url-signatures";

    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    private final String rootAddress;

    private final String accessKey = randomKey();

    private final String secretKey = randomKey();

    private final Path storeDir;

    private GysStubServer(String rootAddress, Path storeDir) {
        this.rootAddress = rootAddress;
        this.storeDir = storeDir;
    }

    /**
     * Arguments: port (0 picks a free one), licence file to write, store folder. Starts the server
     * and returns; the server runs on until the JVM ends.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8090");
        Path licPath = Paths.get(args.length > 1 ? args[1] : "target/gys.lic").toAbsolutePath();
        Path storeDir = Paths.get(args.length > 2 ? args[2] : "target/gys-store").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String rootAddress = "http://127.0.0.1:" + server.getAddress().getPort();
        GysStubServer stub = new GysStubServer(rootAddress, storeDir);
        Properties licence = new Properties();
        licence.setProperty("rootAddress", rootAddress);
        licence.setProperty("accessKey", stub.accessKey);
        licence.setProperty("secretKey", stub.secretKey);
        Files.createDirectories(licPath.getParent());
        try (Writer writer = Files.newBufferedWriter(licPath)) {
            licence.store(writer, "GYS stub server licence");
        }
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("GYS stub server at " + rootAddress + ", licence " + licPath + ", store " + storeDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String expected = "HMAC " + accessKey + ":"
                + HmacRestServiceClient.sign(secretKey, method + "\n" + path + (query == null ? "" : "?" + query));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "signature does not verify");
        } else if ("POST".equals(method) && PUT_SIGNATURES_URL.equals(path)) {
            reply(exchange, 200, signatures(JSONObject.parseObject(new String(body, StandardCharsets.UTF_8))));
        } else if ("PUT".equals(method) && path.startsWith("/fs/")) {
            String signature = query == null ? "" : URLDecoder.decode(query.replaceFirst("^signature=", ""), "UTF-8");
            String[] moduleAndKey = path.substring("/fs/".length()).split("/", 2);
            if (!signature.equals(HmacRestServiceClient.sign(secretKey, path)) || moduleAndKey.length < 2) {
                reply(exchange, 403, "upload signature does not verify");
                return;
            }
            Path file = storeDir.resolve(URLDecoder.decode(moduleAndKey[0], "UTF-8"))
                    .resolve(URLDecoder.decode(moduleAndKey[1], "UTF-8"));
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            reply(exchange, 200, "");
        } else if ("GET".equals(method)) {
            String kept = bodies.get(path);
            reply(exchange, kept == null ? 404 : 200, kept == null ? "nothing kept at " + path : kept);
        } else {
            bodies.put(path, new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "");
        }
    }

    private String signatures(JSONObject request) throws IOException {
        String moduleName = request == null ? null : request.getString("moduleName");
        JSONArray keys = request == null ? null : request.getJSONArray("keys");
        JSONObject response = new JSONObject();
        if (moduleName == null || moduleName.isEmpty() || keys == null || keys.isEmpty()) {
            response.put("success", false);
            response.put("errorMsg", "moduleName and keys cannot be empty");
            return response.toJSONString();
        }
        JSONArray signatures = new JSONArray();
        for (Object key : keys) {
            String filePath = "/fs/" + URLEncoder.encode(moduleName, "UTF-8") + "/" + URLEncoder.encode(String.valueOf(key), "UTF-8");
            JSONObject signature = new JSONObject();
            signature.put("key", key);
            signature.put("value", rootAddress + filePath + "?signature="
                    + URLEncoder.encode(HmacRestServiceClient.sign(secretKey, filePath), "UTF-8"));
            signatures.add(signature);
        }
        JSONObject data = new JSONObject();
        data.put("signatures", signatures);
        response.put("success", true);
        response.put("code", 200);
        response.put("data", data);
        return response.toJSONString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String randomKey() {
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
