/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): the
 * client's interceptor registry. Thor only hands it out (ThorManager.getInterceptorManager) and
 * calls none of its members, so it holds none.
 */
package com.jalnelix.android.lib.client.core;

public final class InterceptorManager {

    InterceptorManager() {
    }
}
