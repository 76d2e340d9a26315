/*
 * A base class with empty callbacks, so subclasses override only the events they need.
 */
package com.weldera.lightring;

public class LightRingListener {
    public void startSos() {
    }

    public void stopSos() {
    }

    public void startLightRing() {
    }

    public void stopLightRing() {
    }

    public void lightRingTimeChanged(int spaceTime) {
    }
}
