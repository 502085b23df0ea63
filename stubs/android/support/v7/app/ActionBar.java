// Stand-in for com.android.support:appcompat-v7 (not served here): the support action bar, with the
// calls that the app makes, handed on to the platform action bar.
package android.support.v7.app;

/**
 * Concrete here; appcompat's ActionBar is abstract.
 */
public class ActionBar {
	private final android.app.ActionBar theActionBar;

	ActionBar(android.app.ActionBar actionBar) {
		theActionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		theActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		theActionBar.setDisplayUseLogoEnabled(useLogo);
	}

	public void hide() {
		theActionBar.hide();
	}
}
