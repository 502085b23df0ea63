/*
 * Forces the app's own module checks to succeed when the app process loads under Xposed. Only the
 * package meldalio.proximitysensor is handled. In it, isXposedModuleAllowed of
 * AccelerometerSensorService and isXposedModuleAllowedMain of MainActivity are hooked so that each
 * returns true after its own body runs.
 */
package meldalio.proximitysensor;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class AllowedModuleXposed implements IXposedHookLoadPackage {
	@Override
	public void handleLoadPackage (XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		/**
		 * Hook into Proximity Sensor and let the application know that the module can be
		 *  allowed of which the user must allow.
		 */
		if (!lpparam.packageName.equals("meldalio.proximitysensor")) return;
		
		XposedHelpers.findAndHookMethod("meldalio.proximitysensor.AccelerometerSensorService", lpparam.classLoader, "isXposedModuleAllowed",
			new XC_MethodHook () {
				@Override
				protected void afterHookedMethod (XC_MethodHook.MethodHookParam thePass) throws Throwable {
					// Setting the result after the original call discards whatever value the
					// method itself computed.
					thePass.setResult(true);
				}
			}
		);
		XposedHelpers.findAndHookMethod("meldalio.proximitysensor.MainActivity", lpparam.classLoader, "isXposedModuleAllowedMain",
			new XC_MethodHook () {
				@Override
				protected void afterHookedMethod (XC_MethodHook.MethodHookParam thePass) throws Throwable {
					thePass.setResult(true);
				}
			}
		);
		return;
	}
}
