// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): finds a class and
// its method, keeps the hook on it for XposedHost to call, and reads a field of an object.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedHelpers {
	static final Map<Method, List<XC_MethodHook>> theHooks = new HashMap<>();

	private XposedHelpers() {
	}

	// The parameter types come first, the hook last.
	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
		int last = parameterTypesAndCallback.length - 1;
		Class<?>[] parameterTypes = new Class<?>[last];
		for (int i = 0; i < last; i++) {
			// Unlike Xposed, which also takes class-name strings, this stub casts each type to
			// Class.
			parameterTypes[i] = (Class<?>) parameterTypesAndCallback[i];
		}
		Method method;
		try {
			method = findClass(className, classLoader).getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(className + "#" + methodName);
		}
		synchronized (theHooks) {
			// Only stored for XposedHost; no method is changed.
			theHooks.computeIfAbsent(method, m -> new ArrayList<>()).add((XC_MethodHook) parameterTypesAndCallback[last]);
		}
	}

	// A field of the object's class or of a class that it extends.
	public static Object getObjectField(Object obj, String fieldName) {
		for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// Look in the class that it extends.
			} catch (IllegalAccessException e) {
				throw new IllegalAccessError(e.getMessage());
			}
		}
		throw new NoSuchFieldError(fieldName);
	}

	// A nested class may be written Outer.Inner.
	static Class<?> findClass(String className, ClassLoader classLoader) {
		String name = className;
		while (true) {
			try {
				return Class.forName(name, false, classLoader);
			} catch (ClassNotFoundException e) {
				int dot = name.lastIndexOf('.');
				if (dot < 0) throw new ClassNotFoundError(className);
				name = name.substring(0, dot) + '$' + name.substring(dot + 1);
			}
		}
	}

	public static final class ClassNotFoundError extends Error {
		ClassNotFoundError(String className) {
			super(className);
		}
	}
}
