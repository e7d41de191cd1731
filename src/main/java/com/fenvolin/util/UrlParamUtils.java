package com.fenvolin.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.net.URLDecoder;

public class UrlParamUtils {
    public static String getFragmentPath(String url) {
        // Returns null for an empty URL, an absent fragment, or a fragment whose part before '?'
        // is empty.
        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if(null != uri) {
                String fragment = uri.getFragment();
                String fragmentPath = stripQuery(fragment);
                if(!TextUtils.isEmpty(fragmentPath)) {
                    return fragmentPath;
                }
            }
        }
        return null;
    }

    /**
     * Fragment pairs are added after query pairs, so a key present in both keeps the fragment
     * value; the example yields {a=1, b=2}. Query values stay percent-encoded, while fragment
     * values come from the already decoded getFragment().
     */
    public static ArrayMap<String, String> getUrlParams(String url) {
        ArrayMap<String, String> params = new ArrayMap<>();
        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if(null != uri) {
                // 标准url
                SimpleArrayMap<String, String> queryParams = parseQueryParams(uri.getEncodedQuery(), false);
                if(null != queryParams) {
                    params.putAll(queryParams);
                }
                // fragment中?之后的参数
                SimpleArrayMap<String, String> params2 = parseFragmentParams(uri.getFragment(), false);
                if(null != params2) {
                    params.putAll(params2);
                }
            }
        }
        return params;
    }

    /**
     * A fragment starting with '?' gives an empty first part, which getFragmentPath turns into
     * null.
     */
    private static String stripQuery(String fragment) {
        if(TextUtils.isEmpty(fragment)) {
            return null;
        }
        if (!fragment.contains("?")) {
            return fragment;
        }
        String[] arrays = fragment.split("\\?");
        if(null != arrays && arrays.length > 0) {
            return arrays[0];
        }
        return null;
    }

    /**
     * Only the text between the first and second '?' is parsed, so p?a=1?b=2 yields just a=1.
     */
    private static SimpleArrayMap<String, String> parseFragmentParams(String fragment, boolean shouldDecode) {
        if(TextUtils.isEmpty(fragment)) {
            return null;
        }
        String[] arrays = fragment.split("\\?");
        if(null != arrays && arrays.length > 0) {
            if(arrays.length > 1) {
                return parseQueryParams(arrays[1], shouldDecode);
            }
        }
        return null;
    }

    /**
     * Returns null for an empty query. Each pair must split into exactly two parts, so a, a= and
     * a=1=2 are all skipped, and a later duplicate key overwrites an earlier one.
     */
    private static SimpleArrayMap<String, String> parseQueryParams(String query, boolean shouldDecode) {
        SimpleArrayMap<String, String> params = new ArrayMap<>();
        if(TextUtils.isEmpty(query)) {
            return null;
        }
        String[] array = query.split("&");
        if(!ArrayUtils.isEmpty(array)) {
            for (int i = 0; i < array.length; i++) {
                String query_i = array[i];
                String[] query_params = query_i.split("=");
                if(!ArrayUtils.isEmpty(query_params) && query_params.length == 2) {
                    if(shouldDecode) {
                        try {
                            String params_1 = query_params[1];

                            if (!TextUtils.isEmpty(params_1)) {
                                // Stray '%' and '+' are escaped first so URLDecoder keeps them
                                // literally; 50%+off decodes back to 50%+off instead of failing or
                                // turning '+' into a space.
                                params_1 = params_1.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2b");
                            }

                            // A failed decode is logged and drops just that pair.
                            params.put(query_params[0], URLDecoder.decode(params_1, "utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        params.put(query_params[0], query_params[1]);
                    }
                }
            }
            return params;
        }
        return null;
    }
}
