/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): the
 * outcome of HttpClient.executeAsync. Only the members thor calls.
 */
package com.jalnelix.android.lib.client.core.async;

import com.jalnelix.android.lib.client.core.Response;

public interface Callback {

    void onSuccess(Response response);

    void onFail(Throwable throwable);
}
