/*
 * Implements Signer by passing the stored context, the pair's second element and its map (the
 * first element) to ThorNativeBridge.s and returning that string.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Signer;

import java.io.IOException;
import java.util.Map;

final class ThorSigner implements Signer {

    private Context mContext;

    ThorSigner(Context context) {
        mContext = context;
    }

    @Override
    public String sign(Pair<Map<String, String>, String> pair) throws IOException {
        return ThorNativeBridge.s(mContext, pair.second, pair.first);
    }

}
