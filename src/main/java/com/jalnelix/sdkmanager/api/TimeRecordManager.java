/*
 * Keeps one TimeRecord per SDK name inside a lazily created shared instance, and reports launch
 * and SDK-use events. resetTimeRecord discards an SDK's record and starts a fresh one, while
 * getTimeRecord creates records on demand. Launch time comes from a begin and end pair that share
 * a static start stamp. recordLaunchEndTime reports only after a begin, then zeroes the stamp so a
 * second end reports nothing.
 */
package com.jalnelix.sdkmanager.api;

import android.os.SystemClock;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;

import java.util.HashMap;

/**
 * 记录每个模块的初始化时间
 */
public class TimeRecordManager {
    private static TimeRecordManager mTimeMonitorManager = null;
    private HashMap<String, TimeRecord> mTimeMonitorMap = null;

    // 启动耗时
    private static long launchBeginTimeRecord = 0 ;

    public TimeRecordManager() {
        mTimeMonitorMap = new HashMap<>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the public constructor
     * still allows other instances, which share the static launch stamp but not the record map.
     */
    public synchronized static TimeRecordManager getInstance() {
        if (mTimeMonitorManager == null) {
            mTimeMonitorManager = new TimeRecordManager();

        }
        return mTimeMonitorManager;
    }

    /**
     * 重置初始化耗时记录,在触发初始化时触发，重新记录初始化时间
     */
    public void resetTimeRecord(String sdkName) {
        if (mTimeMonitorMap.get(sdkName) != null) {
            mTimeMonitorMap.remove(sdkName);
        }

        // The old record was removed, so getTimeRecord builds a new TimeRecord and startMonitor
        // runs on an empty tag map.
        getTimeRecord(sdkName).startMonitor();
    }

    /**
     * 获取指定sdk 时间记录对象
     * @param sdkName sdk名称
     * @return 时间记录对象
     */
    public TimeRecord getTimeRecord(String sdkName) {
        TimeRecord timeMonitor = mTimeMonitorMap.get(sdkName);
        if (timeMonitor == null) {
            timeMonitor = new TimeRecord(sdkName);
            mTimeMonitorMap.put(sdkName, timeMonitor);
        }
        return timeMonitor;
    }

    public void recordLaunchBeginTime() {
        launchBeginTimeRecord = SystemClock.elapsedRealtime();
    }

    /**
     * 记录启动结束时间并上报启动耗时
     */
    public void recordLaunchEndTime() {
        // A stamp of zero means there has been no begin since the last report, for example when
        // end is called twice.
        if (launchBeginTimeRecord <= 0) {
            launchBeginTimeRecord = 0;
            return;
        }

        long launchEndTimeRecord = SystemClock.elapsedRealtime();
        // A begin at 1200 and an end at 3700 give 2500 ms, sent as arg3 with no page set.
        long launchTime = launchEndTimeRecord - launchBeginTimeRecord;

        UTEventInfo info = UTEventInfo.newBuilder()
                .setEventId(Constant.EVENT_ID)
                .setArg1(Constant.ARG1_LAUNCH_TIME)
                .setArg3(String.valueOf(launchTime))
                .build();
        WDUT.trackEvent(info);

        launchBeginTimeRecord = 0;
    }

    /**
     * sdk使用
     * @param sdkName sdk名称
     */
    public void recordSdkUse(String sdkName) {
        UTEventInfo info = UTEventInfo.newBuilder()
                .setEventId(Constant.EVENT_ID)
                .setArg1(Constant.ARG1_SDK_USE)
                .setArg2(sdkName)
                .setArg3(String.valueOf(System.currentTimeMillis()))
                .build();
        WDUT.trackEvent(info);
    }
}
