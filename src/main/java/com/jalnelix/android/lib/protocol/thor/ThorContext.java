package com.jalnelix.android.lib.protocol.thor;

import java.util.Map;

/**
 * Builds the "context" map sent with every request (device, app, network and login data).
 */
interface ThorContext {

    Map<String, Object> create(boolean auth, String scope, String name, String version);
}
