/*
 * Encrypts bytes with AES/ECB/PKCS5Padding under a hex-text key, the counterpart of VDDecryptor.
 * The public encrypt takes the plaintext from the pair's first and the key from its second, and
 * wraps any failure in IOException without printing it.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Encryptor;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密器，密钥为十六进制字符串
 */

public final class VDEncryptor implements Encryptor {

    private Context mContext;

    /**
     * Two hex characters make one byte, high digit first, so a 32-character string yields a
     * 16-byte AES-128 key.
     */
    private static byte[] string2Byte(String str){
        byte[] longkey = new byte[str.length()/2];
        for(int i=0;i<longkey.length;i++){
            longkey[i] = (byte) (((byte) (getStrIndex(str.charAt(2*i)) & 0xf) << 4) |
                    ((byte) (getStrIndex(str.charAt(2*i+1)) & 0xf)));
        }

        return longkey;
    }

    /**
     * Only '0'-'9' and lowercase 'a'-'f' map to 0-15.
     */
    private static int getStrIndex(char k) {

        if (k > '9') {
            return k - 'a' + 10;
        }
        return k - '0';
    }

    public VDEncryptor(Context context){
        mContext = context.getApplicationContext();
    }

    @Override
    public byte[] encrypt(Pair<byte[], String> pair) throws IOException {
        try{
            return encrypt(pair.second,pair.first);
        }catch (Exception e){
            throw new IOException(e);
        }
    }

    private static byte[] encrypt(String key, byte[] data)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKey securityKeySpec = new SecretKeySpec(string2Byte(key), "AES");
        c.init(Cipher.ENCRYPT_MODE, securityKeySpec);
        // The output length is the input length rounded up to the next multiple of 16, plus a full
        // block when the input is already aligned: 16 bytes of input yield 32.
        return c.doFinal(data);
    }
}
