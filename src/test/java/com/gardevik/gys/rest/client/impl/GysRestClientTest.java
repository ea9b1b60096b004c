/*
 * Runs the client against the GYS stub server, which is started once on a free port with its
 * licence and upload store in a temporary folder, and against a bare local HttpServer where a
 * reply must be fixed exactly. Most tests use the one static client. The rules for success, error
 * messages and data are checked by having the stub keep a JSON body with PUT and hand it back on
 * GET, so the client parses it as a server reply. Tests that load another licence call getInstance
 * with the stub's licence again in a finally block before they end.
 */
package com.gardevik.gys.rest.client.impl;

import com.gardevik.cloudt.rest.client.exception.AuthenticateException;
import com.gardevik.gys.rest.client.data.PutSignatureInfo;
import com.gardevik.gys.rest.client.data.Result;
import com.gardevik.gys.stub.GysStubServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class GysRestClientTest {

    /**
     * As a ClassRule the folder exists before startServer runs and is deleted after the last test,
     * taking the licence and the stored uploads with it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String licPath;

    private static File store;

    private static GysRestClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        licPath = new File(folder.getRoot(), "gys.lic").getPath();
        store = new File(folder.getRoot(), "store");
        // Port 0 lets the stub take a free port and write that address into the licence; main
        // returns once the licence is written and the server is started, so the next line can read
        // the file.
        GysStubServer.main(new String[]{"0", licPath, store.getPath()});
        client = GysRestClient.getInstance(licPath);
    }

    @Test(expected = AuthenticateException.class)
    public void missingLicenceIsRefused() throws Exception {
        // No file lies at this path, so getInstance must end in AuthenticateException rather than
        // return a client.
        GysRestClient.getInstance(new File(folder.getRoot(), "no-such.lic").getPath());
    }

    @Test
    public void uploadFilePutsEachFileToItsSignedUrl() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.txt", "first".getBytes(StandardCharsets.UTF_8));
        // The space checks key encoding: the stub URL-encodes the key into the signed URL, so b
        // c.bin travels as b+c.bin, and decodes it back to write store/demo/b c.bin, which the
        // loop below reads by the original key.
        files.put("b c.bin", new byte[]{0, 1, 2});
        Result result = client.uploadFile("demo", files);
        assertTrue(result.toString(), result.isSuccess());
        // On success the data is the list of signatures, one per file, each keyed as it was sent.
        List<PutSignatureInfo> signatures = (List<PutSignatureInfo>) result.getData();
        assertEquals(2, signatures.size());
        for (PutSignatureInfo signature : signatures) {
            assertArrayEquals(files.get(signature.getKey()), Files.readAllBytes(new File(store, "demo/" + signature.getKey()).toPath()));
        }
    }

    @Test
    public void uploadFileRefusals() throws Exception {
        Map<String, byte[]> files = Collections.singletonMap("a.txt", new byte[]{1});
        // An empty module name and an empty file map must each be refused with
        // IllegalArgumentException.
        assertRefused("", files);
        assertRefused("demo", Collections.emptyMap());
        File badLicence = folder.newFile("bad.lic");
        String licence = new String(Files.readAllBytes(Paths.get(licPath)), StandardCharsets.ISO_8859_1);
        // Properties.store writes the key as secretKey=..., so this puts wrong in front of the
        // stored key; requests signed with it fail the stub's check and come back as HTTP 401.
        // ISO-8859-1 maps each byte to one char, so the rest of the file is written back
        // unchanged.
        Files.write(badLicence.toPath(), licence.replace("secretKey=", "secretKey=wrong").getBytes(StandardCharsets.ISO_8859_1));
        try {
            Result result = GysRestClient.getInstance(badLicence.getPath()).uploadFile("demo", files);
            assertFalse(result.isSuccess());
            assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("401"));
        } finally {
            // Calls getInstance with the stub's licence again, whatever happened above, for the
            // tests that use the static client.
            GysRestClient.getInstance(licPath);
        }
    }

    @Test
    public void signatureReplyWithoutSuccessFlagFollowsCode() throws Exception {
        // A one-element array lets the handler lambda read a body that the test swaps between
        // calls.
        String[] body = new String[1];
        List<String> requests = new ArrayList<>();
        // This server answers every request with body[0] and status 200 and checks no signature,
        // so any keys in the licence work and the reply is exactly what the test sets.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        File licence = folder.newFile("plain.lic");
        Files.write(licence.toPath(), ("rootAddress=" + root + "\naccessKey=a\nsecretKey=b").getBytes(StandardCharsets.ISO_8859_1));
        try {
            GysRestClient plain = GysRestClient.getInstance(licence.getPath());
            // There is no success flag, so code 500 fails, and errMsg becomes the error message
            // because errorMsg is absent.
            body[0] = "{\"code\":500,\"errMsg\":\"refused\"}";
            assertResult(plain.uploadFile("demo", Collections.singletonMap("a.txt", new byte[]{1})), false, null, "refused");
            // The signed URL points back at this server, so the upload's PUT of the file bytes
            // must be the last request recorded.
            body[0] = "{\"code\":200,\"data\":{\"signatures\":[{\"key\":\"a.txt\",\"value\":\"" + root + "/put\"}]}}";
            Result result = plain.uploadFile("demo", Collections.singletonMap("a.txt", new byte[]{1}));
            assertTrue(result.toString(), result.isSuccess() && result.getData() instanceof List);
            assertEquals("PUT /put", requests.get(requests.size() - 1));
        } finally {
            server.stop(0);
            GysRestClient.getInstance(licPath);
        }
    }

    private static void assertRefused(String moduleName, Map<String, byte[]> files) throws Exception {
        try {
            client.uploadFile(moduleName, files);
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getPutAndPostReachTheServer() throws Exception {
        // The stub keeps the body of each PUT or POST for a GET of the same path; each overload,
        // with and without a content type, is checked this way.
        assertTrue(client.put("/notes/1", "{\"success\":true,\"data\":\"put\"}").isSuccess());
        assertEquals("put", client.get("/notes/1").getData());
        assertTrue(client.put("/notes/2", "{\"code\":200,\"data\":\"typed\"}", "application/json").isSuccess());
        assertEquals("typed", client.get("/notes/2").getData());
        assertTrue(client.post("/notes/3", "{\"code\":200,\"data\":\"post\"}").isSuccess());
        assertEquals("post", client.get("/notes/3").getData());
        assertTrue(client.post("/notes/4", "{\"code\":200,\"data\":\"text\"}", "text/plain").isSuccess());
        assertEquals("text", client.get("/notes/4").getData());
        Result missing = client.get("/notes/none");
        assertFalse(missing.isSuccess());
        // Nothing was kept at this path, so the stub answers 404 and the result is a failure whose
        // message carries the status.
        assertTrue(missing.getErrorMessage(), missing.getErrorMessage().contains("404"));
    }

    @Test
    public void successFlagWinsOverCode() throws Exception {
        // When the flag is set, success follows it whatever the code says; a success without a
        // message gives an empty error message, not null.
        assertResult(reply("{\"success\":true,\"code\":500,\"data\":1}"), true, 1, "");
        assertResult(reply("{\"success\":false,\"code\":200,\"data\":1,\"errorMsg\":\"no\"}"), false, 1, "no");
    }

    @Test
    public void withoutFlagOnlyCode200Succeeds() throws Exception {
        assertResult(reply("{\"code\":200,\"data\":1}"), true, 1, "");
        // Without a flag only code 200 succeeds; a failure with no message field leaves the
        // message null, while the data is still kept.
        assertResult(reply("{\"code\":500,\"data\":1}"), false, 1, null);
        assertResult(reply("{\"data\":1}"), false, 1, null);
    }

    @Test
    public void errorMsgIsReadBeforeErrMsg() throws Exception {
        assertResult(reply("{\"code\":500,\"errorMsg\":\"first\",\"errMsg\":\"second\"}"), false, null, "first");
        // An empty errorMsg counts as absent, so errMsg is used.
        assertResult(reply("{\"code\":500,\"errorMsg\":\"\",\"errMsg\":\"second\"}"), false, null, "second");
    }

    @Test
    public void errorVoIsDataOnlyWhenDataIsNull() throws Exception {
        // errorVo stands in for data when data is missing, giving 2 here, and is ignored when data
        // is 1.
        assertResult(reply("{\"code\":500,\"errorVo\":2}"), false, 2, null);
        assertResult(reply("{\"code\":500,\"data\":1,\"errorVo\":2}"), false, 1, null);
    }

    private static Result reply(String body) throws Exception {
        // Stores the body at /reply and reads it back, so the GET's response body is this JSON;
        // each call overwrites the one before.
        client.put("/reply", body);
        return client.get("/reply");
    }

    private static void assertResult(Result result, boolean success, Object data, String errorMessage) {
        assertEquals(result.toString(), success, result.isSuccess());
        assertEquals(data, result.getData());
        assertEquals(errorMessage, result.getErrorMessage());
    }
}
