/*
 * Checks what the app does on shutdown and through its Xposed module, using the Phone fixture.
 * Shutdown tests set up a mode, call phone.shutdown() and read back the timeout, the preferences
 * and the latest toast. Hook tests run the module in an XposedHost made from the names given to
 * phone.xposed, then pass sensor events through it with phone.dispatchSensorEvent, which returns
 * the distance the event holds afterwards.
 */
package meldalio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import de.robv.android.xposed.XposedHost;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShutdownAndXposedTest {
    /**
     * The handle the proximity sensor has unless a test changes it; the hook picks out events by
     * handle.
     */
    private static final int PROXIMITY = Phone.PROXIMITY_HANDLE;
    private final Phone phone = new Phone();

    @Before
    public void launch() {
        phone.launch();
    }

    @Test
    public void shutdownRestoresTheTimeoutAndStopsTheAccelerometer() {
        phone.choose(R.id.menu_accelerometer_shake);
        phone.click(R.id.buttonStart);
        // In shake mode a shake sets the timeout to 0, which shutdown then has to undo.
        phone.shake();
        assertEquals(0, phone.screenTimeout());
        // Set true so the test can see shutdown clear it.
        phone.preferences().edit().putBoolean("XDAAcknowledge", true).commit();
        phone.shutdown();
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, phone.screenTimeout());
        assertFalse(phone.preferences().getBoolean("AccelerometerStart", true));
        assertFalse(phone.preferences().getBoolean("XDAAcknowledge", true));
        assertEquals("\n\nAccelerometer has been stopped and will not interfere with XDA Xposed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shutdownBeforeTheTimeoutWasSavedRestoresTheDefault() {
        // With every preference cleared there is no saved timeout, so shutdown falls back to
        // 15000.
        phone.preferences().edit().clear().commit();
        phone.shutdown();
        assertEquals(15000, phone.screenTimeout());
    }

    @Test
    public void shutdownSaysTheProximitySensorStaysDisallowed() {
        phone.choose(R.id.menu_ps_disallow_yes);
        phone.click(R.id.buttonStart);
        // The user's 30000 is saved, then 0 is written straight to the setting; shutdown must
        // still bring back 30000 rather than keep the current value.
        phone.screenTimeout(30000);
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        phone.shutdown();
        assertEquals(30000, phone.screenTimeout());
        assertEquals("Proximity Sensor will remain disallowed with XDA Xposed. Please run the application Proximity Sensor and then press Exit to allow.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximityHookReportsTheSensorFarWhileDisallowed() throws Throwable {
        phone.choose(R.id.menu_ps_disallow_yes);
        phone.click(R.id.buttonStart);
        XposedHost host = phone.xposed("android");
        // While disallowed, a proximity event at 0 comes out at the full range, so the system sees
        // the sensor as far; an event from handle 5 keeps its 0.
        assertEquals(Phone.PROXIMITY_RANGE, phone.dispatchSensorEvent(host, PROXIMITY, 0f), 0f);
        assertEquals(0f, phone.dispatchSensorEvent(host, 5, 0f), 0f);
        // A device whose proximity sensor has another handle.
        ReflectionHelpers.setField(phone.proximity, "mHandle", 7);
        // The hook matches the sensor's handle at dispatch time: after the change, handle 7 is
        // forced to the full range and the old handle passes through unchanged.
        assertEquals(Phone.PROXIMITY_RANGE, phone.dispatchSensorEvent(host, 7, 0f), 0f);
        assertEquals(0f, phone.dispatchSensorEvent(host, PROXIMITY, 0f), 0f);
        phone.click(R.id.buttonStop);
        // After Stop the event keeps its own distance.
        assertEquals(1f, phone.dispatchSensorEvent(host, PROXIMITY, 1f), 0f);
    }

    @Test
    public void proximityHookReportsTheSensorNearForTheAccelerometer() throws Throwable {
        phone.choose(R.id.menu_accelerometer_shake);
        phone.choose(R.id.menu_ps_disallow_yes);
        phone.click(R.id.buttonStart);
        assertTrue(phone.preferences().getBoolean("Start", false));
        XposedHost host = phone.xposed("android");
        // With shake mode also chosen the hook forces the other way: a reading of 3 comes out as
        // 0.
        assertEquals(0f, phone.dispatchSensorEvent(host, PROXIMITY, 3f), 0f);
    }

    @Test
    public void proximityHookIsOnlyForTheSystem() throws Throwable {
        phone.choose(R.id.menu_ps_disallow_yes);
        phone.click(R.id.buttonStart);
        // With a first name other than android, the event is left at 0.
        XposedHost host = phone.xposed("com.example.other", phone.app.getPackageName());
        assertEquals(0f, phone.dispatchSensorEvent(host, PROXIMITY, 0f), 0f);
    }

    @Test
    public void allowedModuleAnswersTrueInTheAppOnly() throws Throwable {
        phone.choose(R.id.menu_accelerometer_shake);
        phone.click(R.id.buttonStart);
        // Both methods are found by reflection and called through the host, which answers true
        // when it was given the app's own package and false for another.
        Method allowed = AccelerometerSensorService.class.getDeclaredMethod("isXposedModuleAllowed");
        Method allowedMain = MainActivity.class.getDeclaredMethod("isXposedModuleAllowedMain");
        AccelerometerSensorService service = phone.service(AccelerometerSensorService.class);
        XposedHost host = phone.xposed("android", phone.app.getPackageName());
        assertEquals(true, host.call(allowed, service));
        assertEquals(true, host.call(allowedMain, phone.activity));
        host = phone.xposed("android", "com.example.other");
        assertEquals(false, host.call(allowed, service));
        assertEquals(false, host.call(allowedMain, phone.activity));
    }
}
