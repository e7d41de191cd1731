/*
 * Declares a logging interface whose two methods each take a single message string.
 */
package com.jalnelix.sdkmanager.api;

/**
 * 日志接口
 *
 */

public interface ILogger {

    public void d(String message) ;

    public void e(String message) ;
}
