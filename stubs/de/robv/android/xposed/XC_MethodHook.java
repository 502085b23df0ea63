// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): a hook on a
// method, called before and after it by XposedHost.
package de.robv.android.xposed;

public abstract class XC_MethodHook {
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/**
	 * Lacks Xposed's method field and getResult.
	 */
	public static final class MethodHookParam {
		public Object thisObject;
		public Object[] args;
		Object result;
		boolean returnEarly;

		// Before the method, a result set here means that the method itself is not run.
		public void setResult(Object result) {
			this.result = result;
			returnEarly = true;
		}
	}
}
