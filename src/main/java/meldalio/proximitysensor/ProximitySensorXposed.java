package meldalio.proximitysensor;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.StrictMode;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Only the "android" package is hooked, and only proximity sensor events are changed there.
 */
public class ProximitySensorXposed implements IXposedHookLoadPackage, IXposedHookZygoteInit {
	/**
	 * Hook on the Android system processes to implement the proximity sensor
	 *  or accelerometer.
	 */
	static XSharedPreferences prefs;
	/**
	 * These fields are overwritten from the preferences on every proximity event, so the defaults
	 * hold only until the first one.
	 */
	boolean theAccelerometerStart = false;
	boolean theStart = false;
	float theValue = 100;
	@Override
	public void initZygote (IXposedHookZygoteInit.StartupParam startupParam) throws Throwable {
		// The file is the one ShutdownReceiver writes and makes world-readable so that this
		// process can read it.
		prefs = new XSharedPreferences ("meldalio.proximitysensor", "TheXposedCommunicationPreference");
		return;
	}
	@Override
	public void handleLoadPackage (XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		if (!lpparam.packageName.equals("android")) return;
		// The argument types must match the platform method exactly, or the hook is not installed.
		XposedHelpers.findAndHookMethod ("android.hardware.SystemSensorManager.SensorEventQueue", lpparam.classLoader, "dispatchSensorEvent",
		int.class, float[].class, int.class, long.class,
		new XC_MethodHook () {
			@Override
			protected void beforeHookedMethod (XC_MethodHook.MethodHookParam thePass) throws Throwable {
				// Only events of the proximity sensor, whose handle is the first argument, are altered.
				Sensor theProximitySensor = ((SensorManager) XposedHelpers.getObjectField(thePass.thisObject, "mManager")).getDefaultSensor(Sensor.TYPE_PROXIMITY);
				// getDefaultSensor gives null on a device without a proximity sensor, and then no
				// event is changed.
				if (theProximitySensor != null && ((int) thePass.args[0]) == theProximitySensor.getHandle()) {
					prefs.reload();
					// The reload reads the file on the dispatch thread. The old policy is restored
					// in finally, even if the reload throws.
					StrictMode.ThreadPolicy oldReadPolicy = StrictMode.allowThreadDiskReads(); // This will be an Android StrictMode policy to allow for a disk read.
					// This will be an important thing as for example we are reading the files.
					try {
						prefs.reload();
					} finally {
						StrictMode.setThreadPolicy(oldReadPolicy);
					}
					// Missing keys read as off and 100, so events pass unchanged until Start or
					// AccelerometerStart is set.
					theAccelerometerStart = ProximitySensorXposed.prefs.getBoolean("AccelerometerStart", false);
					theStart = ProximitySensorXposed.prefs.getBoolean("Start", false);
					theValue = ProximitySensorXposed.prefs.getFloat("ProximitySensorMaximalValue", 100);
					// The accelerometer mode wins. When it is on, the value is forced to 0.
					// Otherwise Start forces the stored maximal value.
					if (theStart && !(theAccelerometerStart)) {
						((float[]) thePass.args[1])[0] = theValue;
					} else
					if (theAccelerometerStart) {
						((float[]) thePass.args[1])[0] = 0;
					}
				}
			}
		});
		return;
	}
}
