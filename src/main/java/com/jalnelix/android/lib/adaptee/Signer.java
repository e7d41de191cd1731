package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.io.IOException;
import java.util.Map;

public interface Signer {
    /**
     * @param pair the parameters to sign and the secret
     */
    String sign(Pair<Map<String, String>, String> pair) throws IOException;
}
