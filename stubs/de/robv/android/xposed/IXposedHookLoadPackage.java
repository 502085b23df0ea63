// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): the hook that
// the host calls for each package that it loads.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
