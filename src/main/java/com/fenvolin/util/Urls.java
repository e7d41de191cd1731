/*
 * Parses URL strings with android.net.Uri and rebuilds them from scheme, host, path, a key-value
 * map and a fragment. Query pairs come from queryToMap, which splits on '&' and '='. The fragment
 * is read as "name?query": processFragment keeps the part before '?', and getParamFromFragment
 * turns the part after it into more pairs. getParams and getEncodeParams merge both sources into
 * one map, putting fragment pairs last so they win on a shared key. reOrder and addParam pass
 * those maps and the bare fragment to newUrl, which joins the pieces without encoding them.
 */
package com.fenvolin.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 这个的API只支持2级url，多级参数不在正常处理范围内
 */
public class Urls {

    public static String getFragment(String url){
        if(TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return null;
        String fragment = uri.getFragment();
        String realFragment = processFragment(fragment);
        if(TextUtils.isEmpty(realFragment)){
            return null;
        }
        return realFragment;
    }

    public static String getPath(String url){
        if(TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return null;
        return uri.getPath();
    }

    public static String getEncodedPath(String url){
        if(TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return null;
        return uri.getEncodedPath();
    }

    public static String getHost(String url){
        if(TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return null;
        return uri.getHost();
    }

    public static String getScheme(String url){
        if(TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return null;
        return uri.getScheme();
    }



    public static ArrayMap<String,String> getParams(String url){
        ArrayMap<String,String> params = new ArrayMap<>();
        if(TextUtils.isEmpty(url))
            return params;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return params;
        String querys = uri.getEncodedQuery();
        SimpleArrayMap<String,String> queryParams= queryToMap(querys,false);
        if(queryParams != null){
            params.putAll(queryParams);
        }
        String fragment = uri.getFragment();
        SimpleArrayMap<String,String> fragmentParams = getParamFromFragment(fragment,false);
        if(fragmentParams != null){
            params.putAll(fragmentParams);
        }
        return params;
    }

    public static ArrayMap<String,String> getEncodeParams(String url){
        return getEncodeParams(url,false);
    }

    /**
     * Unlike getParams, this reads the fragment in its encoded form, so both sources stay encoded
     * unless needDecodeParams asks queryToMap to decode each value.
     */
    public static ArrayMap<String,String> getEncodeParams(String url, boolean needDecodeParams){
        ArrayMap<String,String> params = new ArrayMap<>();
        if(TextUtils.isEmpty(url))
            return params;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return params;
        String querys = uri.getEncodedQuery();
        SimpleArrayMap<String,String> queryParams= queryToMap(querys,needDecodeParams);
        if(queryParams != null){
            params.putAll(queryParams);
        }
        String fragment = uri.getEncodedFragment();
        SimpleArrayMap<String,String> fragmentParams = getParamFromFragment(fragment,needDecodeParams);
        if(fragmentParams != null){
            params.putAll(fragmentParams);
        }
        return params;
    }

    public static String reOrder(String url){
        if(TextUtils.isEmpty(url))
            return null;
        ArrayMap<String,String> params = getParams(url);
        String fragment = getFragment(url);

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        return newUrl(scheme,host,path,params,fragment);
    }

    public static String addParam(String url,SimpleArrayMap<String,String> param){
        if(TextUtils.isEmpty(url))
            return null;
        // Caller entries are put after the URL's own params, so a key present in both takes the
        // caller's value.
        ArrayMap<String,String> params = getParams(url);
        if(ArrayUtil.isEmpty(params)){
            params = new ArrayMap<>();
        }
        if(!ArrayUtil.isEmpty(param)) {
            params.putAll(param);
        }
        String fragment = getFragment(url);

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        return newUrl(scheme,host,path,params,fragment);
    }

    /**
     * 沿用原始url的scheme和host，根据传入的path、参数和fragment生成一个新的url
     */
    public static String generateUrl(String originalUrl,String path,ArrayMap<String,String> params,String fragment){
        if(TextUtils.isEmpty(originalUrl))
            return null;
        Uri uri = Uri.parse(originalUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return newUrl(scheme,host,path,params,fragment);
    }

    public static String generateUrl(String scheme,String host,String path,ArrayMap<String,String> params,String fragment){
        return newUrl(scheme,host,path,params,fragment);
    }

    private static String newUrl(String scheme,String host,String path,ArrayMap<String,String> params,String fragment){
        StringBuilder urlResult = new StringBuilder();
        if(!TextUtils.isEmpty(scheme)){
            urlResult.append(scheme);
            urlResult.append("://");
        }
        if(!TextUtils.isEmpty(host)){
            urlResult.append(host);
        }
        if(!TextUtils.isEmpty(path)){
            urlResult.append(path);
        }
        String query = mapToQuery(params);
        if(!TextUtils.isEmpty(query)){
            urlResult.append("?");
            urlResult.append(query);
        }
        if(!TextUtils.isEmpty(fragment)){
            urlResult.append("#");
            urlResult.append(fragment);
        }
        return urlResult.toString();
    }

    /**
     * Joins key=value pairs with '&' in the map's index order and skips any pair whose key or
     * value is empty; the trailing '&' is then trimmed, so {a=1, b=""} gives "a=1". Null or empty
     * input gives "".
     */
    public static String mapToQuery(SimpleArrayMap<String,String> params){
        StringBuilder querys = new StringBuilder();
        if(params != null && params.size()>0){
            int length = params.size();
            for(int i = 0; i<length; i++){
                String key = params.keyAt(i);
                String value = params.valueAt(i);
                if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
                    continue;
                }
                querys.append(key);
                querys.append("=");
                querys.append(value);
                querys.append("&");
            }
        }
        String url = querys.toString();
        if(url.endsWith("&")){
            return url.substring(0,url.length()-1);
        }
        return url;
    }

    /**
     * @return fragment中"?"之前的部分，fragment为null或empty时返回null
     */
    private static String processFragment(String fragment){
        if(TextUtils.isEmpty(fragment)){
            return null;
        }
        //就是普通的fragment，不包含参数
        if(!fragment.contains("?")){
            return fragment;
        }
        // Only the text before the first '?' is kept; a fragment that starts with '?' gives an
        // empty string here.
        String[] fragmentWithQuerys = fragment.split("\\?");
        if(fragmentWithQuerys != null && fragmentWithQuerys.length>0) {
            return fragmentWithQuerys[0];

        }
        return null;
    }

    /**
     * Only the segment between the first and second '?' is parsed, so in "f?a=1?b=2" the pair b=2
     * is ignored; a fragment without '?' yields null.
     */
    private static SimpleArrayMap<String,String> getParamFromFragment(String fragment,boolean isDecode){
        if(TextUtils.isEmpty(fragment)){
            return null;
        }
        String[] fragmentWithQuerys = fragment.split("\\?");
        if(fragmentWithQuerys != null && fragmentWithQuerys.length>0 &&
                fragmentWithQuerys.length>1) {
            String querys = fragmentWithQuerys[1];
            return queryToMap(querys,isDecode);
        }
        return null;
    }

    /**
     * 使用这个函数之前先处理好fragment
     */
    private static SimpleArrayMap<String,String> queryToMap(String querys,
                                                            boolean isDecode){
        ArrayMap<String,String> params = new ArrayMap<>();
        if(TextUtils.isEmpty(querys))
            return null;
        // A piece is kept only when it splits into exactly two parts: "a=b=c" and "a=" are
        // skipped, while "=b" stores an empty key. A later duplicate key overwrites the earlier
        // one.
        String[] queryPair = querys.split("&");
        if(!ArrayUtil.isEmpty(queryPair)){
            for(int i = 0; i<queryPair.length; i++){
                String[] keyWithValue = queryPair[i].split("=");
                if(!ArrayUtil.isEmpty(keyWithValue)){
                    if(keyWithValue.length == 2){
                        if(isDecode){
                            try{
                                String value = keyWithValue[1];
                                if(!TextUtils.isEmpty(value)){
                                    // Before decoding, a '%' not followed by two hex digits
                                    // becomes "%25" and '+' becomes "%2b", so URLDecoder keeps
                                    // both as literal characters instead of failing or turning '+'
                                    // into a space: "5%+x" becomes "5%25%2bx" and decodes back to
                                    // "5%+x".
                                    value = value.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                                    value = value.replaceAll("\\+", "%2b");
                                }
                                params.put(keyWithValue[0], URLDecoder.decode(value, "utf-8"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            params.put(keyWithValue[0],keyWithValue[1]);
                        }
                    }
                }
            }
        }else{
            return null;
        }
        return params;
    }

    /**
     * Decodes everything after the first '?' and re-encodes it as one string with URLEncoder,
     * which also escapes '=' and '&': "p?a=1&b=2" becomes "p?a%3D1%26b%3D2". The URL comes back
     * unchanged when it has no '?', when '?' is its first character, or when its query fails to
     * decode.
     */
    public static String encodeQuery(String url){
        if(TextUtils.isEmpty(url)){
            return url;
        }

        int index = url.indexOf("?");
        if(index>0){
            String preUrl = url.substring(0,index);
            String query = url.substring(index+1);
            try {
                String decodedQuery = URLDecoder.decode(query, "utf-8");
                String encodeQuery = URLEncoder.encode(decodedQuery,"utf-8");
                return preUrl + "?" + encodeQuery;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

}
