/*
 * Shared setup for the thor tests. Before each test it starts a MockWebServer on a free loopback
 * port, points ThorManager at it with a fixed key, secret and encryption key, and signs the test
 * user in again; after each test it stops the server. It also gives tests ways to read what thor
 * sent: parsing of form fields, and the reverse of field encryption (Base64, then AES, then
 * gunzip) using the same ENCRYPT_KEY.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a local HTTP server on 127.0.0.1 and points thor at it through the configuration's host.
 */
public abstract class ThorServerTestBase {

    static final String APP_KEY = "test-app";
    static final String APP_SECRET = "test-secret";
    static final String ENCRYPT_KEY = "00112233445566778899aabbccddeeff";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected MockWebServer server;
    protected String host;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, so host is only known after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        host = "http://127.0.0.1:" + server.getPort();
        init(configuration().build());
        // the local user of the sign-in stand-in is one per process: sign in again
        ThorManager.getInstance().getAdapteeManager().getLogin().login(context, null);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Tests may take this builder and change single settings before passing it to init.
     */
    protected ThorConfiguration.Builder configuration() {
        return ThorConfiguration.newBuilder().host(host)
                .appKey(APP_KEY).appSecret(APP_SECRET).encryptKey(ENCRYPT_KEY);
    }

    /**
     * The manager is one per process: a later test re-initialises it with its own server.
     */
    protected void init(ThorConfiguration configuration) {
        ThorManager manager = ThorManager.getInstance();
        // A configuration set by an earlier test is replaced through reset instead of a second
        // init.
        if (manager.isInitialized()) {
            manager.reset(context, configuration);
        } else {
            manager.init(context, configuration);
        }
    }

    /**
     * Splits a form-encoded body on & and each pair on its first =, so an = inside a value is
     * kept. Every pair must contain an =, and the LinkedHashMap keeps the fields in sent order.
     */
    static Map<String, String> formFields(RecordedRequest request) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private static byte[] key() {
        // Two hex digits make one byte, so the 32-character ENCRYPT_KEY gives a 16-byte key, which
        // means AES-128.
        byte[] key = new byte[ENCRYPT_KEY.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(ENCRYPT_KEY.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    static byte[] aes(int mode, byte[] bytes) throws Exception {
        // ECB with PKCS5 padding takes no IV, so the same key alone both encrypts replies and
        // decrypts fields.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key(), "AES"));
        return cipher.doFinal(bytes);
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so that the gzip trailer is written.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] bytes) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * An encrypted form field: Base64 of AES of gzip of the JSON.
     */
    static String decodeField(String value) throws Exception {
        return new String(gunzip(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value))), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until the condition holds (callbacks posted from worker threads).
     */
    static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. Between checks it runs queued main-thread tasks and sleeps 10
        // ms so worker threads can post theirs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The fields are public so the JSON mapping can fill them from the reply's result object.
     */
    public static class Clip {
        public String vid;
        public int size;
    }

    /**
     * Serialises as {"vid":...} when used as a request body.
     */
    public static class ClipQuery {
        public String vid;

        public ClipQuery(String vid) {
            this.vid = vid;
        }
    }
}
