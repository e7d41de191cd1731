/*
 * Times the initialization of one named SDK against a start mark. startMonitor clears earlier tags
 * and sets the start. Each recordingTimeTag or endMonitor call then stores the milliseconds since
 * that start under a tag, reports the duration as a tracked event carrying the SDK name, and logs
 * it. Tags recorded without startMonitor measure from zero, which on the elapsedRealtime clock
 * means from boot.
 */
package com.jalnelix.sdkmanager.api;

import android.os.SystemClock;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;

import java.util.HashMap;

public class TimeRecord {

    private String sdkName ;
    private HashMap<String, Long> mTimeTag;
    /**
     * Zero until startMonitor runs.
     */
    private long mStartTime = 0;

    public TimeRecord(String sdkName) {
        mTimeTag = new HashMap<>();

        SdkManager.getInstance().getLogger().d("init sdkName: "+sdkName);
        this.sdkName = sdkName ;
    }

    /**
     * 对象绑定sdk名称
     * @return sdk名称
     */
    public String getSdkName() { return this.sdkName ; }

    /**
     * 记录开始时间
     */
    public void startMonitor(){
        // 首先清空之前的time tag
        if(mTimeTag.size() > 0) {
            mTimeTag.clear();
        }
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // durations stay non-negative within one boot.
        mStartTime = SystemClock.elapsedRealtime();
    }


    /**
     * Behaves exactly like recordingTimeTag and does not stop later tags from being recorded
     * against the same start.
     */
    public void endMonitor(String timeTag) {
        recordingTimeTag(timeTag);
    }

    /**
     * 记录标签耗时
     * @param timeTag 标签
     */
    public void recordingTimeTag(String timeTag) {
        if (mTimeTag.get(timeTag) != null) {
            mTimeTag.remove(timeTag);//防止重复set
        }
        long endTime = SystemClock.elapsedRealtime();
        // For example, a start at 5000 and a tag at 5320 give 320 ms, stored under the tag and
        // sent as arg3.
        long elapsedMs = endTime - mStartTime;
        mTimeTag.put(timeTag,elapsedMs) ;

        // 统计初始化时间
        UTEventInfo info = UTEventInfo.newBuilder()
                .setPage(Constant.PAGE)
                .setEventId(Constant.EVENT_ID)
                .setArg1(Constant.ARG1_SDK_INIT)
                .setArg2(this.sdkName)
                .setArg3(String.valueOf(elapsedMs))
                .build();
        WDUT.trackEvent(info);

        SdkManager.getInstance().getLogger().d("初始化节点："+timeTag+": "+sdkName+"初始化时间:"+elapsedMs);
    }

    public HashMap<String, Long> getTimeTags() {
        return mTimeTag;
    }
}
