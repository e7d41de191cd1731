/*
 * Decrypts bytes with AES/ECB/PKCS5Padding under a key given as hex text. The public decrypt takes
 * the ciphertext from the pair's first and the key from its second, prints any failure and wraps
 * it in IOException.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Decryptor;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密器，密钥为十六进制字符串
 */

public final class VDDecryptor implements Decryptor {


    private Context mContext;

    public VDDecryptor(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Packs each two hex characters into one byte, high digit first: "3f" gives (3<<4)|15 = 0x3F.
     * An odd last character is dropped because the array size rounds down.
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
     * Expects '0'-'9' or lowercase 'a'-'f', which map to 0-15.
     */
    private static int getStrIndex(char k) {

        if (k > '9') {
            return k - 'a' + 10;
        }
        return k - '0';
    }

    @Override
    public byte[] decrypt(Pair<byte[], String> pair) throws IOException {
        try{
            return decrypt(pair.second,pair.first);
        }catch (Exception e){
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * A key that is not 16, 24 or 32 bytes long, that is 32, 48 or 64 hex characters, makes init
     * throw.
     */
    private static byte[] decrypt(String securityKey, byte[] data)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKey securityKeySpec = new SecretKeySpec(
                string2Byte(securityKey), "AES");
        c.init(Cipher.DECRYPT_MODE, securityKeySpec);

        return c.doFinal(data);
    }
}
