/*
 * Delegates channel and build number lookup to VDAppChannel from the VDChannel library, checking
 * at construction that the library is present.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.Channel;
import com.jalnelix.channel.VDAppChannel;

/**
 * V2渠道的获取，直接借用VDChannel的项目
 */
public final class VDV2Channel implements Channel {

    public VDV2Channel() {
        // Touching VDAppChannel.class makes a missing library fail at construction; the rethrown
        // error names the dependency to add.
        try {
            Class clazz = VDAppChannel.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.jalnelix.channel:VDChannel:${latest_version}')");
        }
    }

    @Override
    public String channel(Context context) {
        return VDAppChannel.getChannel(context);
    }

    @Override
    public String build(Context context) {
        return VDAppChannel.getBuildNum(context);
    }
}
