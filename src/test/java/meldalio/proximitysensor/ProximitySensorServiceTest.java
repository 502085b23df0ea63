/*
 * Drives the app through the Phone fixture and checks what each menu setting does to the system
 * screen timeout, the wake locks, the audio, the preferences and the notification. Each test
 * launches afresh, chooses menu items, presses Start, then feeds proximity readings and call
 * states and reads back the effects. A reading of 0 acts as covered and Phone.PROXIMITY_RANGE as
 * uncovered, the values Start's cover and uncover steps send. Where the screen is to go down the
 * tests expect a timeout of 0, and elsewhere Phone.PHONE_SCREEN_TIMEOUT.
 */
package meldalio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorServiceTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Before
    public void launch() {
        // Runs before every test, so start() and the menu choices always act on a launched
        // activity.
        phone.launch();
    }

    // The menu items chosen, then Start.
    private ProximitySensorService start(int... menuItems) {
        // Every item is chosen before the click so Start sees all of them; with no items the
        // service starts on whatever selection the launch left.
        for (int item : menuItems) phone.choose(item);
        phone.click(R.id.buttonStart);
        // Returned for tests that read the service's wake-lock fields by name.
        return phone.service(ProximitySensorService.class);
    }

    @Test
    public void controlTheScreenHoldsTheProximityWakeLockUntilStop() {
        ProximitySensorService service = start(R.id.menu_ps_control);
        // The proximity mode's lock is the field wl2; the screen-strength modes use wl1.
        PowerManager.WakeLock lock = Phone.wakeLock(service, "wl2");
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, Phone.level(lock));
        // In this mode a covered reading leaves the timeout setting alone, since the proximity
        // wake lock turns the screen off.
        phone.proximity(0f);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.click(R.id.buttonStop);
        assertFalse(lock.isHeld());
    }

    @Test
    public void controlTheScreenRunsOnAPhoneWithoutAProximitySensor() {
        // With no proximity sensor registered, Start must still report success and Stop must still
        // end the services.
        shadowOf(phone.sensorManager).removeSensor(phone.proximity);
        start(R.id.menu_ps_control);
        assertTrue(ShadowToast.showedToast("PROXIMITY SENSOR STARTED."));
        phone.click(R.id.buttonStop);
        assertTrue(phone.services.isEmpty());
    }

    @Test
    public void controlWithDisallowWritesTheTimeoutOutsideCalls() {
        // Outside a call, covered writes 0 and uncovered restores the phone's value; once offhook,
        // covered writes nothing.
        start(R.id.menu_ps_control, R.id.menu_ps_disallow_yes);
        phone.proximity(0f);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.proximity(0f);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }

    @Test
    public void screenDownSlowlyWhenOSFollowsTheSensor() {
        // In the lp mode the app writes the timeout itself: 0 when covered, the phone's value when
        // uncovered.
        start(R.id.menu_ps_control_lp);
        phone.proximity(0f);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }

    @Test
    public void coveredLevelFollowsTheMaximalRange() {
        start(R.id.menu_ps_control_lp);
        // Rows are maximum range, a covered reading and an uncovered reading. No fixed threshold
        // fits them: 3 must count as covered at range 8, yet 0.5 must count as uncovered at range
        // 1, so the threshold has to scale with the range.
        float[][] rangeCoveredUncovered = {{1f, 0f, 0.5f}, {3f, 1.5f, 1.6f}, {8f, 3f, 3.1f}};
        for (float[] sensor : rangeCoveredUncovered) {
            // The range changes while the service runs, so these expectations hold only if each
            // event is judged against the sensor's current maximum range.
            shadowOf(phone.proximity).setMaximumRange(sensor[0]);
            phone.proximity(sensor[1]);
            assertEquals("covered at " + sensor[1] + " of " + sensor[0], 0, phone.screenTimeout());
            phone.proximity(sensor[2]);
            assertEquals("uncovered at " + sensor[2] + " of " + sensor[0], Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        }
    }

    @Test
    public void screenDownWhenInCallsBesideTheSensorsOwnWrites() {
        // screen_down_yes ties writes to the call: going offhook writes 0 at once, with no reading
        // needed.
        start(R.id.menu_ps_control_lp, R.id.menu_screen_down_yes);
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(0, phone.screenTimeout()); // The sensor leaves the screen to the call.
        // At idle the phone's timeout comes back, and readings drive it again as in the plain lp
        // mode.
        phone.call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.proximity(0f);
        assertEquals(0, phone.screenTimeout());
        // Stop restores the phone's timeout even though the last reading had set 0.
        phone.click(R.id.buttonStop);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }

    @Test
    public void speakerIsForcedOnInACallAndTheModeIsNormalAfter() {
        // Only speaker and audio mode change here; the timeout keeps the phone's value all through
        // the call.
        start(R.id.menu_ps_notincall, R.id.menu_speaker_5);
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Stopped in a call, it does not wait for the call to end.
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        // Stop during an offhook call still ends every service and sets the audio mode back to
        // normal straight away.
        phone.click(R.id.buttonStop);
        assertTrue(phone.services.isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void screenSwitchAndToggleFollowTheSensorInACall() {
        // In switch mode, uncovering during a call hands the screen back to the OS, shown by the
        // restored timeout and the toast.
        start(R.id.menu_monitor_yes, R.id.menu_screen_down_switch);
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        assertTrue(ShadowToast.showedToast("The screen will be down by OS."));
        phone.call(TelephonyManager.CALL_STATE_IDLE);
        // Going idle first means the second half begins outside a call.
        phone.click(R.id.buttonStop);

        // Toggle mode replaces switch for the second run.
        phone.choose(R.id.menu_screen_down_toggle);
        phone.click(R.id.buttonStart);
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        // Expected trace while offhook: uncover leaves 0; cover then uncover gives the phone's
        // value; cover gives 0 with the "down soon" toast; uncover keeps 0; cover then uncover
        // gives the phone's value again.
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(0f);
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.proximity(0f);
        assertEquals(0, phone.screenTimeout());
        assertTrue(ShadowToast.showedToast("The screen will be down soon."));
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(0, phone.screenTimeout());
        phone.proximity(0f);
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }

    @Test
    public void alwaysPoweredHoldsTheWakeLockOfItsStrength() {
        // Chosen once; each pass of the loop chooses only a strength, so the always choice has to
        // survive Stop.
        phone.choose(R.id.menu_screen_always);
        // Pairs each strength item with the level expected on wl1: weak is screen dim, medium
        // screen bright, strong full.
        int[][] strengths = {{R.id.menu_screen_strength_weak, PowerManager.SCREEN_DIM_WAKE_LOCK},
                {R.id.menu_screen_strength_medium, PowerManager.SCREEN_BRIGHT_WAKE_LOCK},
                {R.id.menu_screen_strength_strong, PowerManager.FULL_WAKE_LOCK}};
        for (int[] strength : strengths) {
            PowerManager.WakeLock lock = Phone.wakeLock(start(strength[0]), "wl1");
            assertTrue(lock.isHeld());
            assertEquals(strength[1], Phone.level(lock));
            // Strengths that hold a wake lock add no keep-screen-on overlay.
            assertEquals(0, phone.keepScreenOnOverlays());
            phone.click(R.id.buttonStop);
            assertFalse(lock.isHeld());
        }
        // The np strength leaves wl1 null and keeps the screen on through one overlay instead,
        // which Stop removes.
        ProximitySensorService service = start(R.id.menu_screen_strength_np);
        assertNull(Phone.wakeLock(service, "wl1"));
        assertEquals(1, phone.keepScreenOnOverlays());
        phone.click(R.id.buttonStop);
        assertEquals(0, phone.keepScreenOnOverlays());
    }

    @Test
    public void disallowWritesStartAndTheMaximalValueForTheHook() {
        // With disallow alone, Start writes the Start flag as true and the sensor's maximum range
        // as ProximitySensorMaximalValue; Stop sets the flag false.
        start(R.id.menu_ps_disallow_yes);
        assertTrue(phone.preferences().getBoolean("Start", false));
        // A delta of 0f demands the exact float.
        assertEquals(Phone.PROXIMITY_RANGE, phone.preferences().getFloat("ProximitySensorMaximalValue", 0f), 0f);
        phone.click(R.id.buttonStop);
        assertFalse(phone.preferences().getBoolean("Start", true));
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }

    @Test
    public void theUsersTimeoutChangeIsKeptAsOSScreen() {
        start(R.id.menu_ps_control_lp);
        // A timeout the user writes while the service runs is saved as OSScreen, and from then on
        // uncovering and Stop restore 30000 instead of the phone's original value.
        phone.screenTimeout(30000);
        assertEquals(30000, phone.preferences().getInt("OSScreen", 0));
        phone.proximity(0f);
        phone.proximity(Phone.PROXIMITY_RANGE);
        assertEquals(30000, phone.screenTimeout());
        // Covered again before Stop, so Stop itself has to restore the value from 0.
        phone.proximity(0f);
        phone.click(R.id.buttonStop);
        assertEquals(30000, phone.screenTimeout());
        assertEquals(30000, phone.preferences().getInt("OSScreen", 0));
    }

    @Test
    public void monitorShowsTheSensorInTheNotification() {
        start(R.id.menu_monitor_yes);
        // The distance of 2.5 appears in the notification text as "2.5cm", next to the event's
        // accuracy.
        phone.proximity(2.5f);
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1248 is the id the service's notification is looked up by.
        Notification notification = shadowOf(notifications).getNotification(1248);
        assertEquals("Proximity Sensor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Accuracy = 3, Distance = 2.5cm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Monitoring alone leaves the timeout untouched.
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
    }
}
