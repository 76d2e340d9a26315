/*
 * Keeps one process-wide set of flash and ring state. It holds run-time flags for the steady
 * light, SOS, ringing flash and foreground notification, plus four settings read through Utils.get
 * when the instance is built and written back through Utils.put by their setters. The service and
 * dialog share this object, so a change made by one is seen by the others.
 */
package com.weldera.lightring;

import android.content.Context;

public class LightRingManager {
    /**
     * Created on the first getManager call and then kept; the context passed on later calls is not
     * used.
     */
    private static LightRingManager lightRingManager;

    private static final String IS_OPEN_LIGHT_RING = "IS_OPEN_LIGHT_RING";
    private static final String IS_OPEN_NOTIFY = "IS_OPEN_NOTIFY";
    private static final String LIGHT_NOTIFY_SPACE = "LIGHT_NOTIFY_SPACE";
    private static final String IS_OPEN_AUTO_LIGHT = "IS_OPEN_AUTO_LIGHT";

    private LightRingListener lightRingListener;

    private boolean isNotifying = false;//是否开启前台服务

    public boolean isNotifying() {
        return isNotifying;
    }

    public void setNotifying(boolean notifying) {
        isNotifying = notifying;
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance.
     */
    public static synchronized LightRingManager getManager(Context context) {
        if (lightRingManager == null) {
            lightRingManager = new LightRingManager(context);
        }
        return lightRingManager;
    }

    /**
     * Private so getManager is the only way in. Each setting is read with a default passed to
     * Utils.get: true for light ring and notification, 1000 for the interval, false for auto
     * flash.
     */
    private LightRingManager(Context context) {
        isLightRingOpen = (Boolean) Utils.get(context, IS_OPEN_LIGHT_RING, true);
        isNotifyOpen = (Boolean) Utils.get(context, IS_OPEN_NOTIFY, true);
        lightNotifySpace = (int) Utils.get(context, LIGHT_NOTIFY_SPACE, 1000);
        isAutoLighting = (boolean) Utils.get(context, IS_OPEN_AUTO_LIGHT, false);
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one; LightRingService sets
     * its own here in onCreate.
     */
    public void setLightRingListener(LightRingListener lightRingListener) {
        this.lightRingListener = lightRingListener;
    }

    //是否正在报警
    private boolean isSOSing = false;

    //是否正在闪光
    private boolean isLighting = false;
    //重力感应自动闪光
    private boolean isAutoLighting = false;

    //是否正在响铃闪光
    private boolean isRinging = false;

    /**
     * Saved switches, unlike the run-time flags above, which start false in each new process.
     */
    private boolean isLightRingOpen = true;
    private boolean isNotifyOpen = true;

    public boolean isSOSing() {
        return isSOSing;
    }

    public void setSOSing(boolean SOSing) {
        isSOSing = SOSing;
    }

    public boolean isLighting() {
        return isLighting;
    }

    public void setLighting(boolean lighting) {
        isLighting = lighting;
    }

    public boolean isAutoLightingOpen() {
        return isAutoLighting;
    }

    public void setAutoLightingOpen(Context context, boolean isAutoOpen) {
        isAutoLighting = isAutoOpen;
        Utils.put(context, IS_OPEN_AUTO_LIGHT, isAutoOpen);
    }

    public boolean isRinging() {
        return isRinging;
    }

    public void setRinging(boolean ringing) {
        isRinging = ringing;
    }

    public boolean isLightRingOpen() {
        return isLightRingOpen;
    }

    public void setLightRingOpen(Context context, boolean openLightRing) {
        isLightRingOpen = openLightRing;
        Utils.put(context, IS_OPEN_LIGHT_RING, openLightRing);
    }

    public boolean isNotificationOpen() {
        return isNotifyOpen;
    }

    public void setNotificationOpen(Context context, boolean openNotification) {
        isNotifyOpen = openNotification;
        Utils.put(context, IS_OPEN_NOTIFY, openNotification);
    }

    private int lightNotifySpace = 1000;

    /**
     * Saves the value, then tells the listener so a running flash can pick it up; for example 500
     * from the dialog reaches lightRingTimeChanged as 500.
     */
    public void setLightNotifySpace(Context context, int lightTimeSpace) {
        lightNotifySpace = lightTimeSpace;
        Utils.put(context, LIGHT_NOTIFY_SPACE, lightNotifySpace);
        if (lightRingListener != null) {
            lightRingListener.lightRingTimeChanged(lightTimeSpace);
        }
    }

    public int getLightNotifySpace() {
        return lightNotifySpace;
    }

}
