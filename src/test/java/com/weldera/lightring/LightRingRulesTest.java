/*
 * Checks the timing rules that the user jobs depend on, using LightRingJobsTest's helpers on a
 * fresh process: the exact SOS on/off pattern sampled every 500 ms, that SOS pauses rather than
 * expires during a call, that a call takes over a running try at the stored interval, that
 * settings come back in the default's type, and that the interval label falls back when the stored
 * value is not one of the dialog's choices.
 */
package com.weldera.lightring;

import static com.weldera.lightring.LightRingJobsTest.advance;
import static com.weldera.lightring.LightRingJobsTest.callState;
import static com.weldera.lightring.LightRingJobsTest.openIntervalDialog;
import static com.weldera.lightring.LightRingJobsTest.tap;
import static com.weldera.lightring.LightRingJobsTest.torch;
import static com.weldera.lightring.LightRingStart.openActivity;
import static com.weldera.lightring.LightRingStart.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: SOS timing, what resumes after a call, the try's timer, stored
 * values' types and the interval label's fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class LightRingRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        LightRingStart.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sosStepsKeepTheirTimingAndEnd() throws Exception {
        LightRingService service = startService();
        // Each step gives steps[i] / 500 samples, and even indices expect on; index 6 (2000 ms)
        // gives "1111". The 42 samples end with the clock at 21000 ms.
        tap(openActivity().findViewById(R.id.sos));
        // Each step's length in ms, odd steps on; 7, 9 and 11 stay on for 2000 ms.
        int[] steps = {1000, 1000, 1000, 1000, 1000, 1000, 2000, 1000, 2000, 1000, 2000, 1000,
                1000, 1000, 1000, 1000, 1000, 1000};
        StringBuilder expected = new StringBuilder();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < steps.length; i++) {
            for (int t = 0; t < steps[i]; t += 500) {
                expected.append(i % 2 == 0 ? '1' : '0');
                seen.append(torch() ? '1' : '0');
                advance(500);
            }
        }
        assertEquals(expected.toString(), seen.toString());
        assertFalse(service.getSosState());
        // Two more seconds show that the pattern does not start again.
        advance(2000);
        assertFalse(torch());
    }

    @Test
    public void sosResumesAfterACall() throws Exception {
        LightRingService service = startService();
        tap(openActivity().findViewById(R.id.sos));
        // At 3500 ms SOS is in index 3, the off step from 3000 to 4000 ms.
        advance(3500);
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Twenty seconds of ringing would outlast a running SOS, so a true state means it paused.
        advance(20000);
        assertTrue(service.getSosState());
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(torch());
        // After the call, SOS is expected to end within 21000 ms.
        advance(21000);
        assertFalse(service.getSosState());
    }

    @Test
    public void realCallCutsATryShort() throws Exception {
        LightRingService service = startService();
        View content = openIntervalDialog(openActivity()).getContentView();
        tap(content.findViewById(R.id.item_500));
        tap(content.findViewById(R.id.setting_try));
        // The try never passed OK, so the stored interval stays at the 1000 default. The call
        // flashes on at 10000 ms after ringing and off at 11000; at 500 ms both samples would be
        // on.
        advance(2000);
        callState(TelephonyManager.CALL_STATE_RINGING);
        advance(10000);
        assertTrue(service.getRingingState());
        assertTrue(torch());
        advance(1000);
        assertFalse(torch());
    }

    @Test
    public void storedValuesComeBackInTheDefaultsType() {
        // get returns Object, so this is assertEquals(Object, Object) and passes only for an
        // Integer, not a String or Long.
        assertEquals(1000, Utils.get(app, "LIGHT_NOTIFY_SPACE", 1000));
        assertEquals(true, Utils.get(app, "IS_OPEN_NOTIFY", true));
        Utils.put(app, "LIGHT_NOTIFY_SPACE", 200);
        assertEquals(200, Utils.get(app, "LIGHT_NOTIFY_SPACE", 1000));
    }

    @Test
    public void intervalOutsideTheFiveShowsTheOneSecondLabel() {
        // 3000 is none of the dialog's five items (200, 500, 1000, 2000, 5000), so the label falls
        // back to the 1000 text.
        Utils.put(app, "LIGHT_NOTIFY_SPACE", 3000);
        startService();
        TextView label = openActivity().findViewById(R.id.light_ring_time_space);
        assertEquals(app.getString(R.string.light_ring_time_space_popup_setting_item_1000), label.getText().toString());
    }
}
