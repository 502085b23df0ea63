// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): what the host
// says of a package that it loads.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
	public static final class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
