/*
 * Names the five kinds of executor a supplier must provide.
 */
package com.jalnelix.android.lib.executor;

import java.util.concurrent.Executor;

public interface VExecutorSupplier {

    Executor computation();

    Executor io();

    Executor single();

    Executor newThread();

    Executor main();
}
