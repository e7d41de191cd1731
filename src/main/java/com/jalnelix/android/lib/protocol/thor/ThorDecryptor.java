package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Decryptor;

import java.io.IOException;

final class ThorDecryptor implements Decryptor {

    private Context mContext;

    ThorDecryptor(Context context) {
        mContext = context;
    }

    /**
     * Passes the key half of the pair before the bytes, as ThorSigner does.
     */
    @Override
    public byte[] decrypt(Pair<byte[], String> pair) throws IOException {
        return ThorNativeBridge.d(mContext, pair.second, pair.first);
    }

}
