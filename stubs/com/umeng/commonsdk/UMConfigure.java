/*
 * Plain stand-in for the analytics service's UMConfigure: the served aar fails JVM verification,
 * and analytics is an outside service that is not rebuilt here. init does nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
