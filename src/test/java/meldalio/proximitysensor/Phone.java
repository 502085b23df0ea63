package meldalio.proximitysensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import de.robv.android.xposed.XposedHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone and the person holding it, for the app run under Robolectric: a proximity sensor
 * (maximal range 5 cm) and an accelerometer, the call state, the screen timeout setting, the
 * shutdown broadcast and the Xposed host. The app's services and activities are started and
 * stopped as Android would, and the main looper runs between steps.
 */
class Phone {
    static final float PROXIMITY_RANGE = 5f;
    static final int PROXIMITY_HANDLE = 4;
    static final int PHONE_SCREEN_TIMEOUT = 60000;
    static final long SETTLE_MS = 400, BUSY_BOUND_MS = 15000;

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final List<String> opened = new ArrayList<>();
    ActivityController<MainActivity> main;
    MainActivity activity;
    ActivityController<SecondActivity> second;
    int startId;

    Phone() {
        shadowOf(proximity).setMaximumRange(PROXIMITY_RANGE);
        // Sets the proximity sensor's handle to PROXIMITY_HANDLE, so a handle given to
        // dispatchSensorEvent can match it.
        ReflectionHelpers.setField(proximity, "mHandle", PROXIMITY_HANDLE);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Set before any launch, so the app finds the one-minute timeout of 60000 ms as the one to
        // restore.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, PHONE_SCREEN_TIMEOUT);
    }

    MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        settle();
        return activity;
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    // The options menu that the window built from the activity's onCreateOptionsMenu.
    Menu menu() {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    // Chooses a shown menu item as the person would; false where the menu does not show it.
    boolean choose(int itemId) {
        MenuItem item = menu().findItem(itemId);
        // A hidden item is never performed, so choices made while started are refused, as the
        // person's would be.
        boolean shown = item.isVisible();
        if (shown) menu().performIdentifierAction(itemId, 0);
        settle();
        return shown;
    }

    void home() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
    }

    void back() {
        activity.onBackPressed();
        settle();
    }

    // A link tapped in the contact text that More loads.
    void tapContactLink(String url) {
        WebView contact = activity.findViewById(R.id.textViewContact);
        shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, url);
        settle();
    }

    void sense(Sensor sensor, float... values) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build();
        shadowOf(sensorManager).sendSensorEventToListeners(event, sensor);
    }

    void proximity(float distance) {
        sense(proximity, distance);
        settle();
    }

    // About a second of shaking: readings swinging 50 m/s² along x.
    void shake() {
        // Eleven readings 110 ms apart make 1210 ms in all.
        readings(0f, 50f, 0f, 50f, 0f, 50f, 0f, 50f, 0f, 50f, 0f);
    }

    // Accelerometer readings 110 ms apart along x, then the looper runs.
    void readings(float... xs) {
        for (float x : xs) {
            // z holds gravity, as for a phone lying flat.
            sense(accelerometer, x, 0f, SensorManager.GRAVITY_EARTH);
            pause(110);
        }
        settle();
    }

    void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        settle();
    }

    // The person sets the screen timeout in the phone's settings; the observers are told.
    void screenTimeout(int ms) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), null);
        settle();
    }

    int screenTimeout() {
        // -1 when the setting is absent.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    void shutdown() {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle();
    }

    // The Xposed host, started with the module's xposed_init and loaded into the packages given.
    XposedHost xposed(String... packages) throws Throwable {
        System.setProperty("xposed.dataDir", app.getApplicationInfo().dataDir);
        XposedHost host = new XposedHost(app.getAssets().open("xposed_init"), Phone.class.getClassLoader());
        for (String packageName : packages) {
            host.loadPackage(packageName, Phone.class.getClassLoader());
        }
        return host;
    }

    // A sensor event through the system's hooked dispatchSensorEvent, on an event queue of the
    // phone's sensor manager; the distance it leaves.
    float dispatchSensorEvent(XposedHost host, int handle, float distance) throws Throwable {
        Class<?> queueClass = Class.forName("android.hardware.SystemSensorManager$SensorEventQueue");
        // A queue with no listener, disposed of after its one event.
        Object queue = ReflectionHelpers.callConstructor(queueClass, ClassParameter.from(SensorEventListener.class, null),
                ClassParameter.from(Looper.class, Looper.getMainLooper()),
                ClassParameter.from(Class.forName("android.hardware.SystemSensorManager"), sensorManager), ClassParameter.from(String.class, "android"));
        float[] values = {distance};
        // Accuracy 3 and timestamp 0. The hook may rewrite values in place, and the distance left
        // in values[0] is returned.
        host.call(queueClass.getDeclaredMethod("dispatchSensorEvent", int.class, float[].class, int.class, long.class), queue, handle, values, 3, 0L);
        ReflectionHelpers.callInstanceMethod(queue, "dispose");
        return values[0];
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences("TheXposedCommunicationPreference", 0);
    }

    // Who may read and write the preferences file, which the Xposed hook reads from another process.
    Set<PosixFilePermission> preferencesFileMode() throws IOException {
        return Files.getPosixFilePermissions(Paths.get(app.getApplicationInfo().dataDir, "shared_prefs", "TheXposedCommunicationPreference.xml"));
    }

    // The views on the screen that keep it on over everything else.
    int keepScreenOnOverlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int overlays = 0;
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY && (params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) overlays++;
        }
        return overlays;
    }

    static PowerManager.WakeLock wakeLock(Object service, String name) {
        return (PowerManager.WakeLock) field(service, name);
    }

    static int level(PowerManager.WakeLock lock) {
        // The low 16 bits of the flags are the wake lock level, and flags such as
        // ACQUIRE_CAUSES_WAKEUP sit above them.
        return (int) field(lock, "mFlags") & 0xffff;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        // null for a service never started or already stopped.
        return controller == null ? null : (T) controller.get();
    }

    static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // After the real sleep, the main looper's clock moves on by the same span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Runs the main looper, and starts what the app asked to start, for a while and until the
    // second screen and the progress dialog are gone.
    void settle() {
        long start = System.currentTimeMillis();
        long now = start;
        // Runs for at least 400 ms, and longer while the second screen or the progress dialog is
        // up, but never past 15 s.
        while (now - start < SETTLE_MS || (busy() && now - start < BUSY_BOUND_MS)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
            while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent);
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) startActivity(intent);
            pause(20);
            now = System.currentTimeMillis();
        }
    }

    private boolean busy() {
        return (second != null && !second.get().isFinishing())
                || (activity != null && activity.dialog != null && activity.dialog.isShowing());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // Each service is built and created once, keyed by class name. Later starts only
                // deliver another start command with a rising start id, as to a running service.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
        // Stopping a service that is not running does nothing.
        if (controller != null) controller.destroy();
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SecondActivity.class.getName())) {
            second = Robolectric.buildActivity(SecondActivity.class, intent).setup();
            opened.add("SecondActivity");
        } else {
            // Other intents are recorded as action and data, the form the tests compare.
            opened.add(intent.getAction() + " " + intent.getData());
        }
    }
}
