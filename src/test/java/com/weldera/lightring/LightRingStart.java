/*
 * Plays the host's part for the tests. It resets the manager singleton, registers camera "0" with
 * the camera shadow, creates LightRingService and makes Robolectric's bindService hand out that
 * instance's binder, then opens LightRingActivity through its full lifecycle. startService must
 * run before openActivity, so the screen's bind finds the registered service. The start test
 * prints the resulting main screen.
 */
package com.weldera.lightring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part of running the app under Robolectric: the application comes from the manifest,
 * camera "0" is made known, LightRingService is created and bound as Android would, and
 * LightRingActivity is opened as the launcher. Run it with `mvn -q test -Dtest=LightRingStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class LightRingStart {

    /** Robolectric keeps static fields between tests: each test starts as a new process would. */
    static void freshProcess() throws Exception {
        // The singleton is reached by its private field name, so renaming it makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = LightRingManager.class.getDeclaredField("lightRingManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    static LightRingService startService() {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        // The torch helpers in the tests read camera "0", so it must exist in the shadow before
        // the app uses the torch.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // create() runs only onCreate; the service is never started through startService.
        LightRingService service = Robolectric.buildService(LightRingService.class).create().get();
        // From here on, a bindService to LightRingService receives this instance's own binder, so
        // the screen and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightRingService.class), service.onBind(new Intent(app, LightRingService.class)));
        return service;
    }

    static LightRingActivity openActivity() {
        // setup() drives the activity through create, start, postCreate, resume and visible.
        LightRingActivity activity = Robolectric.buildActivity(LightRingActivity.class).setup().get();
        // Runs work those steps posted to the main looper, such as the connection callback, which
        // Robolectric delivers through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static int icon(LightRingActivity activity, int id) {
        // Returns the resource id the drawable was loaded from, so tests compare it with R.mipmap
        // ids; a view that is not an ImageView throws ClassCastException.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void start() {
        startService();
        LightRingActivity activity = openActivity();
        System.out.println("Light Ring main screen");
        System.out.println("  flash on incoming calls: "
                + ((SwitchButton) activity.findViewById(R.id.lightring_switch_btn)).isChecked());
        System.out.println("  notification: "
                + ((SwitchButton) activity.findViewById(R.id.notification_switch_btn)).isChecked());
        System.out.println("  flash interval: "
                + ((TextView) activity.findViewById(R.id.light_ring_time_space)).getText());
        // getResourceEntryName turns the icon's id into its resource name, for example
        // light_close.
        System.out.println("  auto light: " + activity.getResources().getResourceEntryName(icon(activity, R.id.auto_light_image)));
        System.out.println("  SOS: " + activity.getResources().getResourceEntryName(icon(activity, R.id.sos)));
        System.out.println("  flashlight: " + activity.getResources().getResourceEntryName(icon(activity, R.id.flash_light)));
    }
}
