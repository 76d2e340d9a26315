/*
 * Starts LightRingService when the process starts, so it runs apart from any binding, and then
 * initializes the Umeng SDK for phones.
 */
package com.weldera.lightring;

import android.app.Application;
import android.content.Intent;

import com.umeng.commonsdk.UMConfigure;

public class LightRingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(LightRingApplication.this, LightRingService.class));

        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
