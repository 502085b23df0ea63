/*
 * Restores the screen-off timeout and clears the accelerometer flag in the shared preference file
 * that ProximitySensorXposed reads, then tells the user the result. onReceive writes the saved
 * OSScreen value to the system SCREEN_OFF_TIMEOUT and records the old Start and AccelerometerStart
 * flags. It then writes AccelerometerStart and XDAAcknowledge as false, resets the file
 * permissions and shows a toast. The fields are reset at both the start and the end of onReceive,
 * so no state carries over between broadcasts.
 */
package meldalio.proximitysensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

public class ShutdownReceiver extends BroadcastReceiver {
	/**
	 * This is to restore the screen timeout and stop the accelerometer.
	 */
	String thePackageNameThenDirectory = "", thePackageName = "";
	PackageManager thePackageManager;
	PackageInfo thePackageInfo;
	SharedPreferences theSharedPreference;
	SharedPreferences.Editor theSharedPreferenceEditor;
	File theSharedPrefsFile;
	String displayString = "";
	boolean oldAccelerometerStart = false;
	boolean newAccelerometerStart = false;
	boolean oldProximitySensorStart = false;
	int theOSSetScreenDown = 15000;
	void pleaseWait (long theWaitMS) {
		try {
			Thread.sleep(theWaitMS);
		} catch (InterruptedException theEx) {
			// Consume the exception.
		}
	}
	@Override
	public void onReceive (Context context, Intent intent) {
		oldAccelerometerStart = false;
		newAccelerometerStart = false;
		oldProximitySensorStart = false;
		theOSSetScreenDown = 15000;
		thePackageManager = context.getPackageManager(); // This is to enable finding the information of the installed packages.
		this.pleaseWait(10);
		thePackageName = context.getPackageName(); // This is to get the package name of this specific package.
		this.pleaseWait(10);
		// The file name must match the one ProximitySensorXposed opens through XSharedPreferences.
		// World-readable mode lets a process outside this app read it.
		theSharedPreference = context.getSharedPreferences ("TheXposedCommunicationPreference", Context.MODE_WORLD_READABLE);
		this.pleaseWait(10); // This will wait for ten milliseconds to get the SharedPreference.
		theSharedPreferenceEditor = theSharedPreference.edit();
		this.pleaseWait(10);
		// If no timeout was ever saved, 15000 ms (15 s) is written back as the default.
		theOSSetScreenDown = theSharedPreference.getInt("OSScreen", 15000);
		this.pleaseWait(10);
		/**
		 * Restore the user's setting that this projects actually changed.
		 */
		Settings.System.putInt (context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, theOSSetScreenDown);
		// The flag is captured before it is cleared, so the toast can report whether the
		// accelerometer had been running.
		oldAccelerometerStart = theSharedPreference.getBoolean("AccelerometerStart", false); // This will also restore the accelerometer value.
		this.pleaseWait(10);
		theSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
		this.pleaseWait(10);
		// Each commit writes synchronously, so the cleared flag is stored before the file
		// permissions are changed below.
		theSharedPreferenceEditor.commit();
		this.pleaseWait(10);
		theSharedPreferenceEditor.putBoolean("XDAAcknowledge", false);
		this.pleaseWait(10);
		theSharedPreferenceEditor.commit();
		this.pleaseWait(10);
		oldProximitySensorStart = theSharedPreference.getBoolean("Start", false); // This will be to read the Proximity Sensor value.
		this.pleaseWait(10);
		newAccelerometerStart = theSharedPreference.getBoolean("AccelerometerStart", false);
		this.pleaseWait(10);
		thePackageNameThenDirectory = thePackageName;
		try {
			thePackageInfo = thePackageManager.getPackageInfo(thePackageNameThenDirectory, 0);
			this.pleaseWait(10);
			thePackageNameThenDirectory = thePackageInfo.applicationInfo.dataDir;
			this.pleaseWait(10);
		} catch (PackageManager.NameNotFoundException theException) {
			// Do nothing.
		}
		// If the package lookup failed, the path is built from the bare package name instead of
		// the data directory.
		thePackageNameThenDirectory += "/shared_prefs/TheXposedCommunicationPreference.xml";
		theSharedPrefsFile = new File (thePackageNameThenDirectory);
		this.pleaseWait(10);
		if (!(theSharedPrefsFile.setReadable(true, false))) {
			Toast.makeText (context, "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
		}
		this.pleaseWait(10);
		// Write permission is first removed for everyone and then granted to the owner only. Read
		// stays open to all, so the hook running in the android process can still load the file.
		theSharedPrefsFile.setWritable(false, false);
		if (!(theSharedPrefsFile.setWritable(true, true))) {
			Toast.makeText (context, "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
		}
		this.pleaseWait(10);
		/**
		 * Display warning to user in form of Android System Toast.
		 */
		if (oldProximitySensorStart) {
			displayString = "Proximity Sensor will remain disallowed with XDA Xposed. Please run the application Proximity Sensor and then press Exit to allow.";
		}
		// A second message is appended only when the accelerometer had been on. The re-read flag
		// decides whether it reports the stop or asks the user to stop it from the app.
		if (oldAccelerometerStart) {
			if (!newAccelerometerStart) {
				displayString += "\n\nAccelerometer has been stopped and will not interfere with XDA Xposed.";
			} else {
				displayString += "\n\nUnable to stop the accelerometer. Please run the application Proximity Sensor and then press Exit to stop.";
			}
		}
		Toast.makeText(context, displayString, Toast.LENGTH_LONG).show();
		displayString = "";
		thePackageNameThenDirectory = "";
		thePackageName = "";
		oldAccelerometerStart = false;
		newAccelerometerStart = false;
		oldProximitySensorStart = false;
		theOSSetScreenDown = 15000;
		return;
	}
}
