/*
 * Drives the shake service through the Phone helper. Each test picks the shake menu items and
 * presses Start. It then feeds accelerometer readings, call states or Stop. It checks what the
 * service leaves behind: the system screen timeout, the held state of its wake locks (read by
 * field name), toasts, the notification and the AccelerometerStart preference. Phone runs the main
 * looper after every step, so each assertion sees the service after it has handled the event.
 */
package meldalio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerSensorServiceTest {
    private final Phone phone = new Phone();

    @Before
    public void launch() {
        phone.launch();
    }

    /**
     * The choices must be made before Start, because MainActivityTest shows the menu hiding its
     * items once started. The shake item goes first and the extra items after it. The result is
     * the instance Phone built from the start intent, or null if no such service was started.
     */
    private AccelerometerSensorService start(int... menuItems) {
        phone.choose(R.id.menu_accelerometer_shake);
        for (int item : menuItems) phone.choose(item);
        phone.click(R.id.buttonStart);
        return phone.service(AccelerometerSensorService.class);
    }

    /**
     * Reads the flag from the preferences file the app writes; false when the key is absent.
     */
    private boolean accelerometerStart() {
        return phone.preferences().getBoolean("AccelerometerStart", false);
    }

    @Test
    public void shakeTogglesTheScreenDownAndUp() throws IOException {
        // Each Phone.shake is eleven readings 110 ms apart, swinging x between 0 and 50, and
        // toggles the screen once. The first shake sets the timeout to 0 and releases wl1 and wl3.
        // The second puts back the phone's 60000 ms timeout and holds both locks again.
        AccelerometerSensorService service = start();
        assertTrue(accelerometerStart());
        // Once the service has written the preferences file, other users must still be unable to
        // write it.
        assertFalse(phone.preferencesFileMode().contains(PosixFilePermission.OTHERS_WRITE));
        phone.shake();
        assertEquals(0, phone.screenTimeout());
        assertFalse(Phone.wakeLock(service, "wl1").isHeld());
        assertFalse(Phone.wakeLock(service, "wl3").isHeld());
        assertTrue(ShadowToast.showedToast("Screen down soon."));
        // The notification is looked up by the id the service posts it under. Its text must match
        // exactly, including the 50 swing on x and the gravity value on z that the readings
        // carried.
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(124816);
        assertEquals("Accuracy = 0, x = 50, y = 0, z = 9.8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        phone.shake();
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        assertTrue(Phone.wakeLock(service, "wl1").isHeld());
        assertTrue(Phone.wakeLock(service, "wl3").isHeld());
        assertTrue(service.wmImageViewScreen);
        assertTrue(ShadowToast.showedToast("Screen up now."));
    }

    @Test
    public void xposedUseHoldsTheProximityWakeLockInstead() {
        // With the Xposed option, the first shake holds wl2 instead, with its flags equal to the
        // proximity screen-off level, and leaves the timeout alone. The second shake releases it.
        AccelerometerSensorService service = start(R.id.menu_shake_xposed_use);
        phone.shake();
        assertTrue(Phone.wakeLock(service, "wl2").isHeld());
        // Phone.field reads private fields by name, so renaming wl2 or the WakeLock's mFlags
        // breaks this check.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) Phone.field(Phone.wakeLock(service, "wl2"), "mFlags"));
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        phone.shake();
        assertFalse(Phone.wakeLock(service, "wl2").isHeld());
    }

    @Test
    public void callsPauseTheAccelerometer() {
        AccelerometerSensorService service = start();
        // A ringing call clears the flag and holds wl1. Going back to idle sets the flag again,
        // with the timeout at 0 and both locks released, though no shake was read. An answered
        // call clears the flag again and leaves the timeout at 0.
        phone.call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(accelerometerStart());
        assertTrue(Phone.wakeLock(service, "wl1").isHeld());
        assertTrue(ShadowToast.showedToast("Screen will be up."));
        phone.call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(accelerometerStart());
        assertEquals(0, phone.screenTimeout());
        assertFalse(Phone.wakeLock(service, "wl1").isHeld());
        assertFalse(Phone.wakeLock(service, "wl3").isHeld());
        phone.call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(accelerometerStart());
        assertEquals(0, phone.screenTimeout());
        assertTrue(ShadowToast.showedToast("Accelerometer is not\navailable in calls."));
    }

    @Test
    public void stopPutsTheTimeoutBackAndReleasesEveryLock() {
        AccelerometerSensorService service = start();
        // wl3 is already held from Start alone, before any shake.
        PowerManager.WakeLock partial = Phone.wakeLock(service, "wl3");
        assertTrue(partial.isHeld());
        phone.shake();
        assertEquals(0, phone.screenTimeout());
        phone.click(R.id.buttonStop);
        assertFalse(partial.isHeld());
        assertFalse(Phone.wakeLock(service, "wl1").isHeld());
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        assertFalse(accelerometerStart());
    }

    @Test
    public void stopWhileACallRingsDoesNotWaitForTheCallToEnd() {
        AccelerometerSensorService service = start();
        phone.call(TelephonyManager.CALL_STATE_RINGING);
        // Stop during ringing must end the service at once: the services map is empty right after
        // the click, without an idle call state being sent first.
        phone.click(R.id.buttonStop);
        assertTrue(phone.services.isEmpty());
        assertFalse(Phone.wakeLock(service, "wl3").isHeld());
        assertFalse(Phone.wakeLock(service, "wl1").isHeld());
        assertFalse(accelerometerStart());
    }

    @Test
    public void shakeRuleCountsPeaksWithinThePeriodOnly() {
        // With three peaks chosen, the period stays at the 400 ms default shown in the selection
        // line.
        start(R.id.menu_shake_peak_count_3);
        // A swing read within 100 ms of the last reading counts for nothing.
        for (int i = 0; i < 10; i++) {
            // In each round the 50 reading comes 30 ms after the 0 reading and the next 0 comes 80
            // ms later, so no two readings are 100 ms apart.
            phone.sense(phone.accelerometer, 0f, 0f, SensorManager.GRAVITY_EARTH);
            phone.pause(30);
            phone.sense(phone.accelerometer, 50f, 0f, SensorManager.GRAVITY_EARTH);
            phone.pause(80);
        }
        // Runs the looper with no new readings, so a late toggle from the rounds above would show
        // before the check.
        phone.settle();
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        // Two peaks a period apart are fewer than three: no toggle.
        phone.readings(0f, 0f, 0f, 50f, 50f, 50f, 0f, 0f, 0f, 50f);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        // Three peaks within the period toggle once, and not again within a second.
        phone.readings(0f, 50f, 0f, 50f, 0f, 50f, 0f, 50f, 0f, 50f);
        // A timeout of 0 means one toggle down. The absent 'Screen up now.' toast shows the later
        // peaks in the same 1.1 s did not toggle the screen back.
        assertEquals(0, phone.screenTimeout());
        assertFalse(ShadowToast.showedToast("Screen up now."));
    }
}
