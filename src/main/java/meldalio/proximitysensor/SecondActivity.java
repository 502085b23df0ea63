/*
 * Shows a short full-screen picture sequence and then closes itself. onCreate sets the screen
 * orientation from an intent extra, then starts a Timer whose task calls showTheNextPicture every
 * 250 ms after a 500 ms delay. Each call posts work to the UI thread, where theSecondsTaskCounter
 * picks the next picture. On its last step it stops the timer and leaves the activity.
 */
package meldalio.proximitysensor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SecondActivity extends AppCompatActivity {
	Timer theSeconds;
	theSecondsTask theTask;
	Intent intentGetData;
	Bundle bundleGetData;
	PackageManager theMainPackageManager;
	String theMainPackageName;
	ImageView theSecondActivityPictureView;
	int theSecondsTaskCounter = 0;
	int theOrientation = 0;
	void pleaseWaitMain (long theWaitMS) {
		try {
			Thread.sleep(theWaitMS);
		} catch (InterruptedException theEx) {
			// Consume the exception.
		}
	}
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		theMainPackageManager = getPackageManager();
		this.pleaseWaitMain(10);
		theMainPackageName = getPackageName();
		this.pleaseWaitMain(10);
		intentGetData = getIntent();
		bundleGetData = intentGetData.getExtras();
		// The extra key is the package name plus ".Orientation"; if the key is absent, getInt
		// gives 0, which makeTheOrientation maps to portrait.
		theOrientation = bundleGetData.getInt(theMainPackageName+".Orientation");
		makeTheOrientation(theOrientation);
		theSecondsTaskCounter = 0;
		theTask = new theSecondsTask();
		theSeconds = new Timer();
		// Ticks fall at about 500, 750, 1000, 1250 and 1500 ms, so the activity closes roughly 1.5
		// s after it is created.
		theSeconds.schedule(theTask, 500, 250);
		getSupportActionBar().hide();
		theSecondActivityPictureView = (ImageView) findViewById(R.id.theSecondActivityPicture);
		theSecondActivityPictureView.setVisibility(View.VISIBLE);
		theSecondActivityPictureView.setImageResource(R.drawable.proximitysensorpicture8);
	}
	/**
	 * Values 0 to 3 select portrait, reverse landscape, reverse portrait and landscape; any other
	 * value leaves the requested orientation unchanged.
	 */
	void makeTheOrientation(int orientationHere) {
		if (orientationHere == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (orientationHere == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		if (orientationHere == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
		if (orientationHere == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	void showTheNextPicture() {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				// The counter changes only inside this UI-thread runnable. Steps 0 to 2 swap the
				// image, and step 3 clears it and shows the largest picture as the background
				// instead.
				if (theSecondsTaskCounter == 0) {
					theSecondActivityPictureView.setImageResource(R.drawable.proximitysensorpicture32);
					theSecondsTaskCounter++;
				} else
				if (theSecondsTaskCounter == 1) {
					theSecondActivityPictureView.setImageResource(R.drawable.proximitysensorpicture128);
					theSecondsTaskCounter++;
				} else
				if (theSecondsTaskCounter == 2) {
					theSecondActivityPictureView.setImageResource(R.drawable.proximitysensorpicture512);
					theSecondsTaskCounter++;
				} else
				if (theSecondsTaskCounter == 3) {
					theSecondActivityPictureView.setImageResource(0);
					theSecondActivityPictureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.proximitysensorpicture512));
					theSecondsTaskCounter++;
				} else
				if (theSecondsTaskCounter == 4) {
					theSecondsTaskCounter = 0;
					// Cancelling the timer stops further ticks before the activity is left.
					theSeconds.cancel();
					theSeconds.purge();
					theTask.cancel();
					onBackPressed(); // to return.
					finish();
				}
			}
		});
	}
	class theSecondsTask extends TimerTask {
		@Override
		public void run() {
			showTheNextPicture();
		}
	}
}
