/*
 * Part of the stand-in for the maker's server: analysis of shared links (pbserver/meipai.*).
 * meipai.analyzeType {url} classifies a link from what the server can see of it:
 *   1 a video itself (a path ending in a video file type, or an address that answers with a
 *     video/* type), 2 a page whose HTML, fetched plainly, already holds a video address,
 *   3 a page whose video the HTML does not show as fetched (the client loads it as a browser
 *     would), 0 a link it cannot use (not http(s), unreachable, or neither video nor page).
 * meipai.info {url, content: the page HTML, URL-encoded} finds the video address in that HTML
 * (og:video meta, <video>/<source> src, or a video file address in the page's scripts), resolved
 * against the page's address.
 */
package com.jalnelix.server;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

final class LinkAnalyzer {

    static final int TYPE_UNUSABLE = 0;
    static final int TYPE_VIDEO = 1;
    static final int TYPE_PAGE = 2;
    static final int TYPE_SCRIPTED_PAGE = 3;

    private static final String VIDEO_TYPES = "mp4|m3u8|mov|m4v|webm|3gp|flv";
    private static final Pattern VIDEO_PATH = Pattern.compile(".*\\.(?:" + VIDEO_TYPES + ")$", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\b[^>]*(?:property|name)\\s*=\\s*[\"']og:video(?::url|:secure_url)?[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT = Pattern.compile("\\bcontent\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("<(?:video|source)\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADDRESS = Pattern.compile("(?:https?:)?//[^\\s\"'<>\\\\]+?\\.(?:" + VIDEO_TYPES + ")(?:\\?[^\\s\"'<>\\\\]*)?", Pattern.CASE_INSENSITIVE);
    private static final long MAX_PAGE = 8L << 20;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();

    void install(ThorServer server) {
        server.register("pbserver", "meipai.analyzeType", "1.0", this::analyzeType);
        server.register("pbserver", "meipai.info", "2.0", this::info);
    }

    private Object analyzeType(ThorServer.Call call) throws ThorServer.ApiException {
        JSONObject result = new JSONObject();
        result.put("analyzeType", classify(call.string("url")));
        return result;
    }

    private Object info(ThorServer.Call call) throws ThorServer.ApiException {
        String url = call.string("url");
        String html;
        try {
            html = URLDecoder.decode(call.string("content"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "页面内容无法解码");
        }
        String address = videoAddress(url, html);
        if (address == null) {
            throw new ThorServer.ApiException(ThorServer.NOT_FOUND, "页面中没有找到视频");
        }
        JSONObject result = new JSONObject();
        result.put("url", address);
        return result;
    }

    private int classify(String url) {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception e) {
            return TYPE_UNUSABLE;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
            return TYPE_UNUSABLE;
        }
        if (uri.getPath() != null && VIDEO_PATH.matcher(uri.getPath()).matches()) {
            return TYPE_VIDEO;
        }
        try (Response response = client.newCall(new Request.Builder().url(uri.toString()).build()).execute()) {
            ResponseBody body = response.body();
            String type = body != null && body.contentType() != null
                    ? body.contentType().type() + "/" + body.contentType().subtype() : "";
            if (!response.isSuccessful() || body == null) {
                return TYPE_UNUSABLE;
            }
            if (type.startsWith("video/")) {
                return TYPE_VIDEO;
            }
            if (!type.equals("text/html")) {
                return TYPE_UNUSABLE;
            }
            Buffer page = new Buffer();
            BufferedSource source = body.source();
            while (page.size() < MAX_PAGE && source.read(page, 8192) != -1) {
                // read up to MAX_PAGE bytes of the page
            }
            String html = page.readString(body.contentType().charset(StandardCharsets.UTF_8));
            return videoAddress(uri.toString(), html) != null ? TYPE_PAGE : TYPE_SCRIPTED_PAGE;
        } catch (IOException | IllegalArgumentException e) {
            return TYPE_UNUSABLE;
        }
    }

    /** The first video address the HTML holds, absolute; null when none. */
    static String videoAddress(String pageUrl, String html) {
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            Matcher content = CONTENT.matcher(meta.group());
            if (content.find()) {
                return resolve(pageUrl, content.group(1));
            }
        }
        Matcher src = SRC.matcher(html);
        if (src.find()) {
            return resolve(pageUrl, src.group(1));
        }
        // addresses inside scripts are often JSON-escaped: "https:\/\/host\/v.mp4"
        String unescaped = html.replace("\\/", "/").replace("\\u002F", "/").replace("\\u002f", "/");
        Matcher address = ADDRESS.matcher(unescaped);
        if (address.find()) {
            return resolve(pageUrl, address.group());
        }
        return null;
    }

    private static String resolve(String pageUrl, String address) {
        String clean = address.replace("&amp;", "&").trim();
        try {
            return URI.create(pageUrl).resolve(clean).toString();
        } catch (IllegalArgumentException e) {
            return clean;
        }
    }
}
