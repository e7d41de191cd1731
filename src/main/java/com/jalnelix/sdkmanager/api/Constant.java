/*
 * Holds the event id, page name and arg1 labels that the timing recorders put into their tracked
 * events.
 */
package com.jalnelix.sdkmanager.api;

/**
 * ut统计相关常量
 */
public class Constant {
    public static final int EVENT_ID = 3014;
    public static final String PAGE = "Launch";

    // 启动时间(ARG1)
    public static final String ARG1_LAUNCH_TIME = "LaunchTime";

    // sdk初始化耗时(ARG1)
    public static final String ARG1_SDK_INIT = "sdkInit";

    // sdk使用(ARG1)
    public static final String ARG1_SDK_USE = "sdkUse";
}
