/*
 * Drives the app as a user would: a fresh process, the service created and bound, the main screen
 * opened, then taps, call-state changes and clock steps on Robolectric's paused main looper,
 * checking the torch of camera "0", stored settings and icons. The static helpers tap, advance,
 * callState, torch and openIntervalDialog are shared with LightRingRulesTest. Because nothing runs
 * until the looper is idled or advanced, every timing check is an exact count of milliseconds.
 */
package com.weldera.lightring;

import static com.weldera.lightring.LightRingStart.icon;
import static com.weldera.lightring.LightRingStart.openActivity;
import static com.weldera.lightring.LightRingStart.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * One test a job of shared/JOBS.md, run as a user runs it: service created and bound by the host,
 * the main screen opened, taps on its views.
 */
@RunWith(RobolectricTestRunner.class)
public class LightRingJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the manager singleton that Robolectric would otherwise carry over from the
        // previous test.
        LightRingStart.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /** The torch of camera "0"; off until the app first sets it. */
    static boolean torch() throws Exception {
        try {
            // A camera whose torch was never set makes the shadow throw NullPointerException here,
            // which the catch below reads as off.
            return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** A user's tap, and what the main looper then runs at once. */
    static void tap(View view) {
        view.performClick();
        // Runs only what the click posted for now, without moving the clock, so delayed steps such
        // as the next flash wait for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        // Moves the paused looper's clock forward and runs every task that falls due in that span,
        // in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void callState(int state) {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(state);
        // Idling afterwards lets listener work posted to the main looper run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label(LightRingActivity activity) {
        return ((TextView) activity.findViewById(R.id.light_ring_time_space)).getText().toString();
    }

    static PopupWindow openIntervalDialog(LightRingActivity activity) {
        tap(activity.findViewById(R.id.setting_light_time_space));
        // getLatestPopupWindow returns the most recently shown popup, so this relies on the tap
        // having shown the interval dialog.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void startShowsStoredState() {
        // Stored before the service and screen start, so the screen must read these values when it
        // opens; 2000 is one of the dialog's choices.
        Utils.put(app, "LIGHT_NOTIFY_SPACE", 2000);
        Utils.put(app, "IS_OPEN_LIGHT_RING", false);
        startService();
        LightRingActivity activity = openActivity();
        assertEquals(app.getString(R.string.light_ring_time_space_popup_setting_item_2000), label(activity));
        assertFalse(((SwitchButton) activity.findViewById(R.id.lightring_switch_btn)).isChecked());
        // Nothing was stored for the notification, so the expected default is on.
        assertTrue(((SwitchButton) activity.findViewById(R.id.notification_switch_btn)).isChecked());
        assertEquals(R.mipmap.light_close, icon(activity, R.id.flash_light));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void incomingCallFlashesThenSteadyLightResumes() throws Exception {
        Utils.put(app, "LIGHT_NOTIFY_SPACE", 500);
        LightRingService service = startService();
        LightRingActivity activity = openActivity();
        // The steady light is on first, so the end of the test can show that it comes back after
        // the call.
        tap(activity.findViewById(R.id.flash_light));
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(torch());
        // With a 500 ms interval, ringing lights the torch at once, turns it off at 500 ms and on
        // again at 1000 ms.
        advance(500);
        assertFalse(torch());
        advance(500);
        assertTrue(torch());
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off hook ends the flashing, and the torch stays lit because the steady light turned on
        // before the call resumes.
        advance(500);
        assertTrue(torch());
        assertEquals(R.mipmap.light_open, icon(activity, R.id.flash_light));

        // A destroyed service no longer hears calls.
        tap(activity.findViewById(R.id.flash_light));
        service.onDestroy();
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(torch());
    }

    @Test
    public void ringSwitchOffLeavesTheTorchDarkOnCalls() throws Exception {
        startService();
        tap(openActivity().findViewById(R.id.lightring_switch_btn));
        // The default passed is true, so reading false proves the tap wrote the setting.
        assertEquals(false, Utils.get(app, "IS_OPEN_LIGHT_RING", true));
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(torch());
        advance(1000);
        assertFalse(torch());
    }

    @Test
    public void notificationSwitchRemovesAndAddsTheNotification() {
        LightRingService service = startService();
        // The created service is already in the foreground with a notification before any tap.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        View notifySwitch = openActivity().findViewById(R.id.notification_switch_btn);
        tap(notifySwitch);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(false, Utils.get(app, "IS_OPEN_NOTIFY", true));

        tap(notifySwitch);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(true, Utils.get(app, "IS_OPEN_NOTIFY", false));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into real views, so the title can be read
        // and the root tapped.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Light Ring", ((TextView) shown.findViewById(R.id.notify_image_title)).getText().toString());
        // Expects the root's click to start LightRingActivity, which shows up as the next started
        // activity.
        tap(shown.findViewById(R.id.notify_root_layout));
        assertEquals(LightRingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intervalDialogStoresOnlyOnOk() {
        startService();
        LightRingActivity activity = openActivity();
        PopupWindow dialog = openIntervalDialog(activity);
        View content = dialog.getContentView();
        // Before any choice, the 1000 item is highlighted as the current interval.
        assertEquals(R.drawable.touch_background_dark,
                shadowOf(content.findViewById(R.id.item_1000).getBackground()).getCreatedFromResId());
        // The highlight moves to 500, but nothing is stored until OK, as the next lines check.
        tap(content.findViewById(R.id.item_500));
        assertEquals(R.drawable.touch_background_dark,
                shadowOf(content.findViewById(R.id.item_500).getBackground()).getCreatedFromResId());
        tap(content.findViewById(R.id.setting_ok));
        assertFalse(dialog.isShowing());
        assertEquals(500, Utils.get(app, "LIGHT_NOTIFY_SPACE", 0));
        assertEquals(app.getString(R.string.light_ring_time_space_popup_setting_item_500), label(activity));

        // A choice that is closed by dismissal rather than OK must leave both the stored interval
        // and the label at 500.
        tap(openIntervalDialog(activity).getContentView().findViewById(R.id.item_5000));
        dialog.dismiss();
        assertEquals(500, Utils.get(app, "LIGHT_NOTIFY_SPACE", 0));
        assertEquals(app.getString(R.string.light_ring_time_space_popup_setting_item_500), label(activity));
    }

    @Test
    public void tryFlashesAtTheChosenIntervalForTenSeconds() throws Exception {
        startService();
        View content = openIntervalDialog(openActivity()).getContentView();
        tap(content.findViewById(R.id.item_200));
        tap(content.findViewById(R.id.setting_try));
        // At 200 ms the torch is on at 0, off at 200 and on at 400. At 10000 ms, step 50 is even
        // and would be on, so off there means the try has stopped; it is still off at 10400.
        assertTrue(torch());
        advance(200);
        assertFalse(torch());
        advance(200);
        assertTrue(torch());
        advance(9600);
        assertFalse(torch());
        advance(400);
        assertFalse(torch());
    }

    @Test
    public void flashlightTogglesAndEndsSos() throws Exception {
        LightRingService service = startService();
        LightRingActivity activity = openActivity();
        View flash = activity.findViewById(R.id.flash_light);
        tap(flash);
        assertTrue(torch());
        assertEquals(R.mipmap.light_open, icon(activity, R.id.flash_light));
        tap(flash);
        assertFalse(torch());
        assertEquals(R.mipmap.light_close, icon(activity, R.id.flash_light));

        // SOS starts lit, and its first off step runs from 1000 to 2000 ms, so a lit torch at 1500
        // ms shows the flashlight took over.
        tap(activity.findViewById(R.id.sos));
        tap(flash);
        assertFalse(service.getSosState());
        assertEquals(R.mipmap.sos_close, icon(activity, R.id.sos));
        advance(1500);
        assertTrue(torch());
    }

    @Test
    public void sosRunsAboutTwentyOneSecondsAndIsIgnoredWhileRinging() throws Exception {
        LightRingService service = startService();
        LightRingActivity activity = openActivity();
        View sos = activity.findViewById(R.id.sos);
        tap(sos);
        assertTrue(torch());
        assertEquals(R.mipmap.sos_open, icon(activity, R.id.sos));
        // The SOS steps add up to 21000 ms: six of 1000, three of 2000 with three of 1000 between,
        // then six of 1000.
        advance(21000);
        assertFalse(service.getSosState());
        assertFalse(torch());
        assertEquals(R.mipmap.sos_close, icon(activity, R.id.sos));

        // While ringing, a tap on SOS must not start it.
        callState(TelephonyManager.CALL_STATE_RINGING);
        tap(sos);
        assertFalse(service.getSosState());
    }

    @Test
    public void autoLightIsStoredAndLightsTheNextOpening() throws Exception {
        startService();
        LightRingActivity activity = openActivity();
        tap(activity.findViewById(R.id.auto_light));
        assertEquals(true, Utils.get(app, "IS_OPEN_AUTO_LIGHT", false));
        assertEquals(R.mipmap.auto_light_open, icon(activity, R.id.auto_light_image));
        assertEquals(app.getColor(R.color.auto_light_text),
                ((TextView) activity.findViewById(R.id.auto_light_text)).getCurrentTextColor());
        // Turning auto light on stores the setting but leaves the torch off until the screen is
        // opened again.
        assertFalse(torch());
        openActivity();
        assertTrue(torch());
    }
}
