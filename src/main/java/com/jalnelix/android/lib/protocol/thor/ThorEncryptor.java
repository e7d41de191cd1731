package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Encryptor;

import java.io.IOException;

final class ThorEncryptor implements Encryptor {

    private Context mContext;

    ThorEncryptor(Context context) {
        mContext = context;
    }

    /**
     * Passes the key half of the pair before the bytes, as ThorSigner does.
     */
    @Override
    public byte[] encrypt(Pair<byte[], String> pair) throws IOException {
        return ThorNativeBridge.e(mContext, pair.second, pair.first);
    }

}
