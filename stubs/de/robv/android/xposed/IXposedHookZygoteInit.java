// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): the hook that
// the host calls once, when it starts.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	final class StartupParam {
	}
}
