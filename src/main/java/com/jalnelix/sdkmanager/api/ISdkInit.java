/*
 * Declares one no-argument, no-result method for an implementation to run its setup work.
 */
package com.jalnelix.sdkmanager.api;

/**
 * 三方依赖初始化业务
 *
 */

public interface ISdkInit {
    void init() ;
}
