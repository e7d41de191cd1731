/*
 * Stand-in for the maker's server, wire part: a small working replacement (the server is not to be
 * had) that speaks thor's wire format as ThorManagerImpl sends it, over the JDK's in-process HTTP
 * server on 127.0.0.1 at a free port. Each request is checked and answered as the native-bridge
 * stand-in (ShadowThorNativeBridge) describes:
 *   POST /scope/name/version, url-encoded form {appkey, context, param, timestamp, v, sign};
 *   appkey must be this server's; sign = VDSigner's double MD5 over the five other fields sorted by
 *   key, with the appSecret; with "x-schema: https" context and param are
 *   Base64(AES/ECB(gzip(JSON), hex encryptKey)) and are decrypted, else they are plain JSON.
 * The reply is {"status":{code, message, description},"result":...}, gzipped ("Content-Encoding:
 * GLZip") when the request accepts GLZip, then AES-encrypted ("x-encrypt: 1") when the request asks
 * for it, with "x-checksum: crc32;<unsigned decimal>" of the bytes sent and an "x-trace-id".
 * The methods are registered by the server's parts (VideoLibrary, LinkAnalyzer); GET /files/<name>
 * serves the files they keep (single byte ranges too), so that stored videos can be downloaded and
 * played. Everything is kept in memory.
 */
package com.jalnelix.server;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.adapter.VDCrc32Checksum;
import com.jalnelix.android.lib.adapter.VDGzip;
import com.jalnelix.android.lib.adapter.VDSigner;
import com.jalnelix.android.lib.adapter.VDUnGzip;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ThorServer {

    /** Status codes of the replies (0 is success). */
    public static final int BAD_REQUEST = 400;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int SERVER_ERROR = 500;

    private static final String[] SIGNED_FIELDS = {"appkey", "context", "param", "timestamp", "v"};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** One API method: answers a checked, decrypted request with its result (JSON-able). */
    public interface Method {
        Object call(Call call) throws ApiException;
    }

    /** A request that passed the wire checks. */
    public static final class Call {
        public final JSONObject context;
        public final JSONObject param;

        Call(JSONObject context, JSONObject param) {
            this.context = context;
            this.param = param;
        }

        /** The signed-in user the thor context names, "" when none. */
        public String uid() {
            return "1".equals(context.getString("is_login")) && context.getString("uid") != null
                    ? context.getString("uid") : "";
        }

        public String string(String key) throws ApiException {
            String value = param.getString(key);
            if (value == null || value.isEmpty()) {
                throw new ApiException(BAD_REQUEST, "缺少参数 " + key);
            }
            return value;
        }

        public int integer(String key) throws ApiException {
            try {
                Integer value = param.getInteger(key);
                if (value != null) {
                    return value;
                }
            } catch (RuntimeException ignored) {
                // not a number: reported below
            }
            throw new ApiException(BAD_REQUEST, "参数 " + key + " 应为整数");
        }
    }

    /** An error reply: its code and text go into the reply's status. */
    public static final class ApiException extends Exception {
        final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final String appKey;
    private final String appSecret;
    private final byte[] encryptKey;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Method> methods = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> plainRoutes = new ConcurrentHashMap<>();

    /**
     * Starts on 127.0.0.1 at a free port. encryptKey is lower-case hex, as thor's configuration
     * holds it.
     */
    public ThorServer(String appKey, String appSecret, String encryptKey) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.encryptKey = hex(encryptKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "thor-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address thor's configuration is pointed at: http://127.0.0.1:port */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void register(String scope, String name, String version, Method method) {
        methods.put("/" + scope + "/" + name + "/" + version, method);
    }

    /** A route outside thor's wire format (VideoUploadRoutes), answered by its handler. */
    public void registerPlain(String path, HttpHandler handler) {
        plainRoutes.put(path, handler);
    }

    /** Keeps a file and gives the address it is served at. */
    public String putFile(String name, String contentType, byte[] bytes) {
        files.put(name, new StoredFile(contentType, bytes));
        return address() + "/files/" + name;
    }

    public void removeFile(String name) {
        if (name != null) {
            files.remove(name);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (plainRoutes.containsKey(path)) {
                plainRoutes.get(path).handle(exchange);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, files.get(path.substring("/files/".length())));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                answer(exchange, path);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, StoredFile file) throws IOException {
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? RANGE.matcher(range.trim()) : null;
        if (matcher == null || !matcher.matches() || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()) {
            send(exchange, 200, file.contentType, file.bytes);
            return;
        }
        int length = file.bytes.length;
        long start;
        long end;
        if (matcher.group(1).isEmpty()) {
            // "-n": the last n bytes
            start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            end = length - 1;
        } else {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(matcher.group(2)), length - 1);
        }
        if (start >= length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(file.bytes, (int) start, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        send(exchange, 206, file.contentType, part);
    }

    private void answer(HttpExchange exchange, String path) throws IOException {
        Object result = null;
        int code = 0;
        String message = "OK";
        try {
            Call call = check(exchange, readAll(exchange.getRequestBody()));
            Method method = methods.get(path);
            if (method == null) {
                throw new ApiException(NOT_FOUND, "没有这个接口 " + path);
            }
            result = method.call(call);
        } catch (ApiException e) {
            code = e.code;
            message = e.getMessage();
        } catch (RuntimeException e) {
            code = SERVER_ERROR;
            message = "服务器出错：" + e;
        }
        JSONObject status = new JSONObject();
        status.put("code", code);
        status.put("message", message);
        if (code != 0) {
            status.put("description", message);
        }
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("result", result);
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);

        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("GLZip")) {
            bytes = new VDGzip().zip(bytes);
            exchange.getResponseHeaders().set("Content-Encoding", "GLZip");
        }
        if ("1".equals(exchange.getRequestHeaders().getFirst("x-encrypt"))) {
            bytes = aes(Cipher.ENCRYPT_MODE, bytes);
            exchange.getResponseHeaders().set("x-encrypt", "1");
        }
        exchange.getResponseHeaders().set("x-checksum", new VDCrc32Checksum().checksum(Pair.create(bytes, null)));
        exchange.getResponseHeaders().set("x-trace-id", UUID.randomUUID().toString());
        send(exchange, 200, "application/json; charset=utf-8", bytes);
    }

    /** The wire checks: form fields, appkey, signature, then decryption of context and param. */
    private Call check(HttpExchange exchange, byte[] body) throws ApiException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                try {
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    throw new ApiException(BAD_REQUEST, "表单无法解析");
                }
            }
        }
        Map<String, String> signed = new TreeMap<>();
        for (String field : SIGNED_FIELDS) {
            if (fields.get(field) == null) {
                throw new ApiException(BAD_REQUEST, "缺少字段 " + field);
            }
            signed.put(field, fields.get(field));
        }
        if (!appKey.equals(fields.get("appkey"))) {
            throw new ApiException(FORBIDDEN, "appkey 无效");
        }
        String sign;
        try {
            sign = new VDSigner().sign(Pair.create(signed, appSecret));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!sign.equals(fields.get("sign"))) {
            throw new ApiException(FORBIDDEN, "签名错误");
        }
        boolean encrypted = "https".equals(exchange.getRequestHeaders().getFirst("x-schema"));
        return new Call(json(field(fields.get("context"), encrypted)), json(field(fields.get("param"), encrypted)));
    }

    private String field(String value, boolean encrypted) throws ApiException {
        if (!encrypted) {
            return value;
        }
        try {
            return new String(new VDUnGzip().unZip(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value))),
                    StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException e) {
            throw new ApiException(BAD_REQUEST, "无法解密");
        }
    }

    private static JSONObject json(String text) throws ApiException {
        try {
            JSONObject object = JSON.parseObject(text);
            return object != null ? object : new JSONObject();
        } catch (RuntimeException e) {
            throw new ApiException(BAD_REQUEST, "JSON 无法解析");
        }
    }

    private byte[] aes(int mode, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(encryptKey, "AES"));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
