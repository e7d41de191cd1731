/*
 * Stand-in for the native library "thor" (libthor.so, not to be had): a Robolectric shadow of
 * ThorNativeBridge's native methods, registered in src/test/resources/robolectric.properties.
 * The scheme, which a server stand-in must follow to check and answer requests:
 *
 *   sign   native_s / native_s_s (secret, params):
 *            base = for each entry of params sorted by key: key + "=" + value + "&"; then + secret
 *            h1   = MD5(base as UTF-8) as 32 upper-case hex digits
 *            sign = MD5((h1 + secret) as UTF-8) as 32 upper-case hex digits
 *          (the adapter VDSigner); thor signs {appkey, context, param, timestamp, v} with the
 *          appSecret and sends the result as the form field "sign".
 *   e/d    native_e / native_d and native_s_e / native_s_d (key, bytes):
 *            AES/ECB/PKCS5Padding, the key being the bytes of the hex string `key` (lower-case
 *            hex, 32/48/64 digits) (the adapters VDEncryptor / VDDecryptor).
 *          thor's request fields context and param, when encrypted, are
 *            Base64(NO_WRAP)(AES(gzip(UTF-8 JSON), encryptKey));
 *          a reply with header "x-encrypt: 1" is AES-decrypted with the same key, then gunzipped
 *          when it has "Content-Encoding: GLZip".
 *   s_a    native_s_a (hashKey): the appKey of a hash-key configuration =
 *            MD5(hashKey as UTF-8) as 32 lower-case hex digits
 *          (with a hash key, appSecret and encryptKey are the hash key itself).
 *   v      native_v: "stand-in".
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adapter.VDDecryptor;
import com.jalnelix.android.lib.adapter.VDEncryptor;
import com.jalnelix.android.lib.adapter.VDSigner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

@Implements(value = ThorNativeBridge.class, isInAndroidSdk = false)
public class ShadowThorNativeBridge {

    @Implementation
    protected static String native_v() {
        return "stand-in";
    }

    @Implementation
    protected static byte[] native_e(Context context, String appAliasKey, byte[] inputBytes) {
        try {
            return new VDEncryptor(context).encrypt(Pair.create(inputBytes, appAliasKey));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] native_d(Context context, String appAliasKey, byte[] inputBytes) {
        try {
            return new VDDecryptor(context).decrypt(Pair.create(inputBytes, appAliasKey));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static String native_s(Context context, String hashKey, Map<String, String> paramsMap) {
        try {
            return new VDSigner().sign(Pair.create(paramsMap, hashKey));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] native_s_e(Context context, String appAliasKey, byte[] inputBytes) {
        return native_e(context, appAliasKey, inputBytes);
    }

    @Implementation
    protected static byte[] native_s_d(Context context, String appAliasKey, byte[] inputBytes) {
        return native_d(context, appAliasKey, inputBytes);
    }

    @Implementation
    protected static String native_s_s(Context context, String hashKey, Map<String, String> paramsMap) {
        return native_s(context, hashKey, paramsMap);
    }

    @Implementation
    protected static String native_s_a(Context context, String appKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
