// Stand-in for the host program of the Xposed framework, as small as it can be: it loads the modules
// named in a module's assets/xposed_init, starts them (initZygote), loads a package into them
// (handleLoadPackage) and calls a hooked method through its hooks.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class XposedHost {
	private final List<Object> theModules = new ArrayList<>();

	// A new host is a new start of the device: no hook stays from before.
	public XposedHost(InputStream xposedInit, ClassLoader classLoader) throws Throwable {
		synchronized (XposedHelpers.theHooks) {
			XposedHelpers.theHooks.clear();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(xposedInit, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			Object module = Class.forName(line, true, classLoader).getDeclaredConstructor().newInstance();
			if (module instanceof IXposedHookZygoteInit) {
				((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
			}
			theModules.add(module);
		}
	}

	public void loadPackage(String packageName, ClassLoader classLoader) throws Throwable {
		XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.packageName = packageName;
		lpparam.classLoader = classLoader;
		for (Object module : theModules) {
			if (module instanceof IXposedHookLoadPackage) {
				((IXposedHookLoadPackage) module).handleLoadPackage(lpparam);
			}
		}
	}

	// The before-hooks, then the method itself unless a hook set the result (and only on an object),
	// then the after-hooks.
	public Object call(Method method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> hooks;
		synchronized (XposedHelpers.theHooks) {
			hooks = new ArrayList<>(XposedHelpers.theHooks.getOrDefault(method, List.of()));
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.thisObject = thisObject;
		param.args = args;
		for (XC_MethodHook hook : hooks) {
			hook.beforeHookedMethod(param);
		}
		if (!param.returnEarly && thisObject != null) {
			method.setAccessible(true);
			try {
				param.result = method.invoke(thisObject, param.args);
			} catch (InvocationTargetException e) {
				// A throw skips the after-hooks here, while Xposed still runs them with the
				// throwable set.
				throw e.getCause();
			}
		}
		// After-hooks run in the before-hooks' order here, while Xposed runs them in reverse.
		for (XC_MethodHook hook : hooks) {
			hook.afterHookedMethod(param);
		}
		return param.result;
	}
}
