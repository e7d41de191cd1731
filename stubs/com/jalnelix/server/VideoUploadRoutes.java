/*
 * Stand-in for the maker's server, the older direct-upload routes (not to be had): multipart POSTs
 * outside thor's wire format, as com.fenvolin.videolib.upload sends them:
 *   /video/v3/upload {userId, token, md5, file}: the whole video; kept and served (GET /files/),
 *     with a plain cover of its picture size when it is an MP4, answered with {vid, uid, url,
 *     thumbnail, scope} (the cover's address, or "");
 *   /video/v3/upload/part {userId, token, key, uploadId, partId, md5, part}: one part of a video;
 *     kept under key/uploadId, answered with {key, uploadId, partId, parts, size} (parts and bytes
 *     held so far).
 * A missing userId or a file whose MD5 is not the md5 sent is refused. The answer is
 * {"status":{"code":0,"message":"OK"},"result":...}, the code not 0 on a refusal.
 */
package com.jalnelix.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class VideoUploadRoutes {

    private final ThorServer server;
    /** key/uploadId → partId → bytes */
    private final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<>();

    VideoUploadRoutes(ThorServer server) {
        this.server = server;
    }

    void install() {
        server.registerPlain("/video/v3/upload", exchange -> answer(exchange, false));
        server.registerPlain("/video/v3/upload/part", exchange -> answer(exchange, true));
    }

    private void answer(HttpExchange exchange, boolean part) throws IOException {
        JSONObject status = new JSONObject();
        JSONObject result = null;
        try {
            Map<String, byte[]> form = parse(exchange);
            String uid = text(form, "userId");
            byte[] bytes = form.get(part ? "part" : "file");
            if (uid.isEmpty() || bytes == null) {
                throw new IllegalArgumentException("缺少用户或文件");
            }
            if (!md5(bytes).equals(text(form, "md5"))) {
                throw new IllegalArgumentException("文件校验失败");
            }
            result = part ? putPart(form, bytes) : putVideo(uid, bytes);
            status.put("code", 0);
            status.put("message", "OK");
        } catch (IllegalArgumentException e) {
            status.put("code", ThorServer.BAD_REQUEST);
            status.put("message", e.getMessage());
        }
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("result", result);
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject putVideo(String uid, byte[] bytes) {
        String vid = UUID.randomUUID().toString().replace("-", "");
        JSONObject result = new JSONObject();
        result.put("vid", vid);
        result.put("uid", uid);
        result.put("url", server.putFile(vid + ".mp4", "video/mp4", bytes));
        result.put("thumbnail", cover(vid, bytes));
        result.put("scope", "");
        return result;
    }

    /**
     * The video's cover: the server cannot decode the video, so it keeps a plain grey JPEG of the
     * picture size that the MP4 header gives, served as the video is; "" for bytes that are no MP4
     * with a picture.
     */
    private String cover(String vid, byte[] video) {
        long[] header = Mp4Probe.durationMsAndSize(video);
        if (header == null || header[1] == 0 || header[2] == 0) {
            return "";
        }
        BufferedImage image = new BufferedImage((int) header[1], (int) header[2], BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(Color.DARK_GRAY);
        canvas.fillRect(0, 0, image.getWidth(), image.getHeight());
        canvas.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server.putFile(vid + ".jpg", "image/jpeg", jpeg.toByteArray());
    }

    private JSONObject putPart(Map<String, byte[]> form, byte[] bytes) {
        String upload = text(form, "key") + "/" + text(form, "uploadId");
        int partId = Integer.parseInt(text(form, "partId"));
        Map<Integer, byte[]> held = parts.computeIfAbsent(upload, k -> new TreeMap<>());
        long size = 0;
        synchronized (held) {
            held.put(partId, bytes);
            for (byte[] b : held.values()) {
                size += b.length;
            }
        }
        JSONObject result = new JSONObject();
        result.put("key", text(form, "key"));
        result.put("uploadId", text(form, "uploadId"));
        result.put("partId", partId);
        result.put("parts", held.size());
        result.put("size", size);
        return result;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** multipart/form-data: each part's name (from Content-Disposition) and bytes. */
    private static Map<String, byte[]> parse(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("不是 multipart/form-data");
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), readAll(exchange.getRequestBody()));
        Map<String, byte[]> form = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headers);
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                byte[] value = new byte[next - blank - 4];
                System.arraycopy(body, blank + 4, value, 0, value.length);
                form.put(head.substring(name + 6, head.indexOf('"', name + 6)), value);
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
