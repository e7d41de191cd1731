/*
 * Signs a parameter map with an app secret by double MD5. The pair's first holds the parameters
 * and its second the secret, and the result is 32 uppercase hex characters.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Signer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class VDSigner implements Signer {

    @Override
    public String sign(Pair<Map<String, String>, String> pair) throws IOException {
        return getSignature(pair.first, pair.second);
    }

    private static String getSignature(Map<String, String> params,
                                       String appSecret) throws IOException {
        // TreeMap orders keys by String natural order, which is case-sensitive ("B" sorts before
        // "a"). A null key throws NullPointerException here, outside the IOException wrapping.
        Map<String, String> sortedParams = new TreeMap<>(params);
        Set<Map.Entry<String, String>> entrys = sortedParams.entrySet();

        // 按 key 排序拼接签名原文
        StringBuilder basestring = new StringBuilder();
        for (Map.Entry<String, String> param : entrys) {
            basestring.append(param.getKey()).append("=")
                    .append(param.getValue()).append("&");
        }
        // For {b=2, a=1} and secret S the base is "a=1&b=2&S". Empty params give just "S", and a
        // null value appends "null".
        basestring.append(appSecret);

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(basestring.toString().getBytes("UTF-8"));
            BigInteger bi = new BigInteger(1, md5.digest());
            // %032x keeps leading zero digits, so the hex is always 32 characters long.
            String firstDigest = String.format("%032x", bi).toUpperCase();
            // 第一次摘要拼上 appSecret 再做一次 MD5
            String signTemp = firstDigest + appSecret;
            MessageDigest secondMd5 = MessageDigest.getInstance("MD5");
            secondMd5.update(signTemp.getBytes("UTF-8"));
            BigInteger bi1 = new BigInteger(1, secondMd5.digest());
            return String.format("%032x", bi1).toUpperCase();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
}
