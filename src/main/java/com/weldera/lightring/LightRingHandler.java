/*
 * Drives the camera flash from messages on a Handler. There are two patterns: a steady on/off
 * blink at a chosen interval, and a fixed 18-step SOS sequence. Each running pattern reschedules
 * itself by posting its next message. stopLight clears every pending message and turns the flash
 * off, and each start method calls it first, so only one pattern runs at a time. The flash is
 * switched through the old Camera API below Android M and through CameraManager torch mode on M
 * and later. A LightRingListener hears when SOS starts and ends.
 */
package com.weldera.lightring;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LightRingHandler extends Handler {


    /**
     * Message codes for the two patterns. Both share one queue, which stopLight clears.
     */
    private int LIGHT_RING = 1;
    private int LIGHT_SOS = 2;
    /**
     * Time in milliseconds between blink toggles. startLightRing replaces it.
     */
    private int lightRingSpaceTime = 1000;
    /**
     * The SOS step that runs next. handleMessage increments it after each step.
     */
    private int sosStep = 1;
    /**
     * Assigned only on M or later. lightRingFlashSDK sends calls to flashAbove23 only on those
     * versions, so the two version checks must stay matched.
     */
    private CameraManager manager;
    private Camera camera;
    private LightRingListener lightRingListener;
    private PackageManager pm;

    public LightRingHandler(Context context) {
        pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
    }

    public void setLightRingListener(LightRingListener lightRingListener) {
        this.lightRingListener = lightRingListener;
    }

    /**
     * The flash turns on now, and the first message, due after spaceTime, carries false to turn it
     * off. Each message then flips the state. With 500, the flash is on at 0 ms, off at 500, on at
     * 1000, and so on.
     */
    public void startLightRing(int spaceTime) {
        stopLight();
        lightRingSpaceTime = spaceTime;
        Message msg = obtainMessage();
        msg.what = LIGHT_RING;
        msg.obj = false;
        sendMessageDelayed(msg, lightRingSpaceTime);
        lightRingFlashSDK(true);
    }


    /**
     * Passing null removes every pending callback and message, which stops both patterns.
     */
    public void stopLight() {
        removeCallbacksAndMessages(null);
        lightRingFlashSDK(false);
    }

    /**
     * Resets the step counter, then runs step 1 at once through the queue.
     */
    public void startLightSos() {
        stopLight();
        sosStep = 1;
        sendEmptyMessage(LIGHT_SOS);
        if (lightRingListener != null) {
            lightRingListener.startSos();
        }

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Applies the state carried by the message, then posts the opposite state for one interval
        // later, so the blink never stops by itself.
        if (msg.what == LIGHT_RING) {
            boolean lightState = (boolean) msg.obj;
            lightRingFlashSDK(lightState);
            Log.i("SDY","handleMessage lightState:"+lightState);
            Message message = obtainMessage();
            message.what = LIGHT_RING;
            message.obj = !lightState;
            sendMessageDelayed(message, lightRingSpaceTime);
        } else if (msg.what == LIGHT_SOS) {
            // Odd steps turn the flash on and even steps turn it off. The on times are 1000 ms for
            // steps 1, 3 and 5, 2000 ms for 7, 9 and 11, and 1000 ms for 13, 15 and 17. Every off
            // time is 1000 ms, giving three short, three long and three short flashes.
            if (sosStep == 1) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 2) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 3) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 4) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 5) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 6) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 7) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 2000);
            } else if (sosStep == 8) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 9) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 2000);
            } else if (sosStep == 10) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 11) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 2000);
            } else if (sosStep == 12) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 13) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 14) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 15) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 16) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 17) {
                lightRingFlashSDK(true);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else if (sosStep == 18) {
                lightRingFlashSDK(false);
                sendEmptyMessageDelayed(LIGHT_SOS, 1000);
            } else {
                stopLight();
                if (lightRingListener != null) {
                    lightRingListener.stopSos();
                }
            }
            // The step is incremented after the branch runs, so the next message runs the
            // following step.
            sosStep++;
        }
    }


    /**
     * Picks the flash method for the running Android version.
     */
    public void lightRingFlashSDK(boolean state) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flashBelow23(state);
        } else {
            flashAbove23(state);
        }
    }

    /**
     * Turns the flash on only when the device reports FEATURE_CAMERA_FLASH. Turning it off
     * releases the camera so other apps can open it.
     */
    private synchronized void flashBelow23(boolean state) {
        if (state) {
            FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
            for (FeatureInfo f : featureInfos) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // 判断设备是否支持闪光灯
                    Log.i("FlashLightActivity", "f.name:" + f.name);
                    if (null == camera) {
                        // Camera 0 is opened once and kept, so later on-calls in the blink reuse
                        // it until an off-call releases it.
                        camera = Camera.open(0);
                    }
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            }
        } else {
            if (null != camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private synchronized void flashAbove23(boolean state) {
        if (state) {
            try {
                manager.setTorchMode("0", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                manager.setTorchMode("0", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
