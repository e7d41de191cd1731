/*
 * Small replacement for the maker's request-crypto utility (com.geili.fenvolin.util, not served).
 * decryptRequestData is AES (ECB, PKCS5 padding) with a 128-bit key that is the MD5 digest of the
 * version string; data that the packaging tool writes for this replacement uses the same scheme.
 */
package com.geili.fenvolin.util;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SafeUtil {

    private SafeUtil() {
    }

    public static byte[] decryptRequestData(Context context, byte[] data, String version)
            throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(version.getBytes());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
