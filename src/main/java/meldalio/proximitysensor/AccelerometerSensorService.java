/*
 * Runs as a foreground Android service that watches the accelerometer and, when the summed change
 * across the three axes crosses a rate threshold often enough within a time window, switches
 * between holding the screen on and letting it go off. To hold the screen on it uses
 * reference-counted wake locks, a full-screen overlay and the user's screen-off timeout. To let it
 * go off it releases those holds, writes a timeout of 0 and, in bridge mode, takes a proximity
 * wake lock instead. onStartCommand reads tuning values from the intent extras and registers the
 * sensor and call-state listeners, and onDestroy undoes that work. The sensor callback, call-state
 * listener and settings observer share state through volatile busy flags, which they poll with 10
 * ms sleeps, and the saved timeout and an AccelerometerStart flag are written to a
 * shared-preferences file whose permissions are widened after each write.
 */
package meldalio.proximitysensor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Acts as its own SensorEventListener, so the sensor callbacks below run against the same fields
 * the call-state listener and the observer change.
 */
public class AccelerometerSensorService extends Service implements SensorEventListener
{

    /**
     * Never assigned in this class, so it is still null when the field initializer of
     * theContentObserver reads it.
     */
    Handler mHandler;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private WindowManager wm;
    PowerManager pm;
    /**
     * Full wake lock with ACQUIRE_CAUSES_WAKEUP, created in onStartCommand. PowerManager wake
     * locks are reference-counted by default, so each acquire needs its own release; wl1Counter
     * tracks the holds, and the screen-up paths top it up to 20.
     */
    private PowerManager.WakeLock wl1;
    /**
     * Proximity screen-off wake lock: bridge mode takes one hold per screen-down, and screen-up,
     * ringing, idle-after-ring and onDestroy release every hold.
     */
    private PowerManager.WakeLock wl2;
    /**
     * Partial wake lock, created only when high aggressiveness is on or the bridge is off; in the
     * other case it stays null and the paths that release it find wl3Counter already at 0.
     */
    private PowerManager.WakeLock wl3;
    WindowManager.LayoutParams params;
    private ImageView mImageView;
    /**
     * True while mImageView is attached to the window manager; each removeView checks it, so the
     * overlay is not removed twice for one add.
     */
    boolean wmImageViewScreen = false;

    int accelerometerAccuracy = 0;
    /**
     * Latest axis values, shown in the notifications posted by both sensor callbacks.
     */
    float x = 0, y = 0, z = 0;

    TelephonyManager mTelephonyManager;
    APSL mAPSL;

    Uri theUri;
    /**
     * The user's screen-off timeout in milliseconds. Screen-down writes 0 to the setting, and
     * screen-up and onDestroy write this value back.
     */
    int theOSSetScreenDown = 15000;

    /**
     * theScreenToggle true means the service is currently holding the screen on; each detected
     * toggle flips it. The wlNStarted flags record whether each lock was last taken or let go.
     */
    boolean theScreenToggle = false, wl1Started = false, wl2Started = false, wl3Started = false;
    /**
     * Holds currently taken on wl1, wl2 and wl3, kept equal to acquires minus releases so a
     * release loop drains a lock to exactly zero without releasing an unheld lock.
     */
    int wl1Counter = 0, wl2Counter = 0, wl3Counter = 0;

    /**
     * Axis values of the last accepted sample, the baseline for the next rate of change.
     */
    float previousX = 0, previousY = 0, previousZ = 0, acceleration=0;
    /**
     * Millisecond timestamps from System.currentTimeMillis: previous/now/difference space accepted
     * samples, and the big* values measure the window in which over-threshold samples are counted.
     */
    long previous = 0, now = 0, difference = 0, bigPrevious = 0, bigNow = 0, bigDifference = 0;
    /**
     * Over-threshold samples counted in the current window; reset after a toggle, after the window
     * expires, or during the pause after a toggle.
     */
    int bigCount = 0;
    /**
     * Time of the last toggle; samples arriving within waitBetweenToggles of it only refresh the
     * baseline.
     */
    long previousToggle = 0;
    boolean afterFirstSensorChange = false;
    boolean accelerometerStarted = false;
    /**
     * Defaults for the rate threshold, samples needed per window and window length in ms;
     * onStartCommand replaces them with intent extras.
     */
    int shakeThreshold = 40;
    int theCount = 2;
    long bigMeasurementPeriod = 400;
    boolean theHighAggressiveness = false, theReceivedXDAAcknowledge = false, xposedBridgeFound = false, xposedBridgeUse = false, oldXposedBridgeUse = false;

    /**
     * Phase flags set by the call-state listener while a call is ringing or active, or while its
     * handler runs; onSensorChanged ignores samples while several of them are set, and the
     * observer and onDestroy poll them.
     */
    volatile boolean theOriginalStart = false, fromOffHookToIdle = false, fromRingingToIdle = false
            , fromIdleToIdle = false, fromRingingToOffHook = false, previousRing = false
            , inTheTelephonyMethod = false, fromRingingToRinging = false, fromOffHookToOffHook = false,
    inTheContentObserverOnChange = false, theContentObserverWaitsForTheTelephony = false, afterWaitForTheTelephony = false;

    /**
     * Busy flags each callback raises around its own work so the others can wait for it; toggles
     * covers a screen switch and wl1wl2Action covers a wake-lock loop.
     */
    volatile boolean wl1wl2Action = false, onDestroyStarted = false, registerUnregisterAction = false, onSensorChangedAction = false
            , onAccuracyChangedAction = false, toggles = false;
    boolean processorStarted = false;
    int processorCount = 0;

    SharedPreferences theSharedPreference;
    SharedPreferences.Editor theSharedPreferenceEditor;

    /**
     * thePackageNameThenDirectory first holds the package name, then the app data directory, then
     * the full path of the preferences XML file.
     */
    String thePackageName, thePackageNameThenDirectory;
    PackageInfo thePackageInfo;
    PackageManager thePackageManager;


    /**
     * The XML file behind theSharedPreference, whose permissions are widened after each commit.
     */
    File theSharedPrefsFile;
    File xposedBridgeFile;


    /**
     * Both in milliseconds: the pause after a toggle and the minimum spacing between measured
     * samples.
     */
    public static final long waitBetweenToggles = 1000, measurementPeriod = 100;


    NotificationManager nMForNotifications;


    /**
     * Watches SCREEN_OFF_TIMEOUT and stores any new user value, so later restores write back what
     * the user last chose.
     */
    private ContentObserver theContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {

            // Gives a running call-state handler 10 ms before raising this observer's busy flag,
            // which the OFFHOOK handler waits on.
            if(inTheTelephonyMethod)
            {
                pleaseWait(10);
            }
            inTheContentObserverOnChange = true;

            if(inTheTelephonyMethod)
            {
                pleaseWait(10);
            }
            // Waits while call-state work is in progress. Setting
            // theContentObserverWaitsForTheTelephony lets the OFFHOOK handler go on instead of
            // waiting for this observer, so the two never wait on each other. fromRingingToOffHook
            // stays set from RINGING until OFFHOOK or IDLE, so this loop lasts for the whole ring.
            while(fromOffHookToOffHook||fromRingingToRinging||fromIdleToIdle||fromRingingToOffHook)
            {
                pleaseWait(10);
                theContentObserverWaitsForTheTelephony = true;
                pleaseWait(10);
            }

            int TheNewScreenDown;
            // 15678 is the fallback getInt returns when the setting is missing, so it can be told
            // apart from a stored value.
            TheNewScreenDown = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, 15678);
            // Skips 0, which this service itself writes on screen-down, and the current saved
            // value, which screen-up writes back. Only a timeout the user set elsewhere, e.g.
            // 30000 while 15000 is saved, replaces theOSSetScreenDown.
            if(TheNewScreenDown != 0 && TheNewScreenDown != 15678 && TheNewScreenDown != theOSSetScreenDown) {
                theOSSetScreenDown = TheNewScreenDown;
                theSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDown);
                theSharedPreferenceEditor.commit();

                // make sure this is also readable by the other ...
                if (!theSharedPrefsFile.setReadable(true, false)) {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file read higher priority.",
                            Toast.LENGTH_LONG).show();
                }
                if (!theSharedPrefsFile.setWritable(true, true)) {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file write higher priority.",
                            Toast.LENGTH_LONG).show();
                }
            }


            // Cleared last, after the new value is committed, so pollers see the observer as busy
            // until its write is done.
            theContentObserverWaitsForTheTelephony = false;
            inTheContentObserverOnChange = false;
        }
    };

    /**
     * Adds a full-screen translucent system overlay that keeps the screen on, shows over the lock
     * screen and dismisses the keyguard. It sets wmImageViewScreen before addView, and each
     * screen-up call adds a new view.
     */
    void imageViewScreen()
    {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wmImageViewScreen = true;
        mImageView = new ImageView(this);
        // TYPE_SYSTEM_OVERLAY with FLAG_NOT_FOCUSABLE lets the overlay sit on top without taking
        // input focus, while FLAG_KEEP_SCREEN_ON holds the display on for as long as the view is
        // attached.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        wm.addView(mImageView,params);


        mImageView.getWindowSystemUiVisibility();

        // Marks the view itself keep-screen-on as well as the window flags set above.
        mImageView.setKeepScreenOn(true);
    }


    /**
     * Blocks the calling thread for the given milliseconds; an interruption ends the sleep early
     * and is ignored, so callers poll flags in steps of about this size.
     */
    void pleaseWait(long TheWaitTime)
    {
        try
        {

            Thread.sleep(TheWaitTime);
        }
        catch(InterruptedException TheVarInterruptedException)
        {

        }
    }


    /**
     * Started-only service: returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // just incase ...
        accelerometerAccuracy = 0;
        x=0;
        y=0;
        z=0;
        theOSSetScreenDown = 15000;
        theScreenToggle = false;
        wl1Started = false;
        wl2Started = false;
        wl3Started = false;
        wl1Counter = 0;
        wl2Counter = 0;
        wl3Counter = 0;
        previousX = 0; previousY = 0; previousZ = 0; acceleration=0;
        previous = 0; now = 0; difference = 0; bigPrevious = 0; bigNow = 0; bigDifference = 0;
        bigCount = 0;
        previousToggle = 0;
        afterFirstSensorChange = false;
        accelerometerStarted = false;
        shakeThreshold = 40;
        theCount = 2;
        bigMeasurementPeriod = 400;
        theHighAggressiveness = false; theReceivedXDAAcknowledge = false; xposedBridgeUse = false; xposedBridgeFound = false; oldXposedBridgeUse = false;
        theOriginalStart = false; fromOffHookToIdle = false; fromRingingToIdle = false
                ; fromIdleToIdle = false; fromRingingToOffHook = false; previousRing = false
                ; inTheTelephonyMethod = false; fromRingingToRinging = false; fromOffHookToOffHook = false;
        inTheContentObserverOnChange = false; theContentObserverWaitsForTheTelephony = false; afterWaitForTheTelephony = false;
        wl1wl2Action = false; onDestroyStarted = false; registerUnregisterAction = false; onSensorChangedAction = false
                ; onAccuracyChangedAction = false; toggles = false;
        processorStarted = false;
        processorCount = 0;
        wmImageViewScreen = false;

        // Observing the single SCREEN_OFF_TIMEOUT URI with descendants set to true; the observer
        // is removed again in onDestroy.
        theUri = Settings.System
                .getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
        pleaseWait(100);
        getContentResolver().registerContentObserver(
                theUri, true, theContentObserver);
        pleaseWait(100);
        // Seeds the saved timeout from the current setting, falling back to 15000 ms if it is
        // missing.
        theOSSetScreenDown = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 15000);


        pleaseWait(100);

        // isXposedModuleAllowed returns false as written, so this toast is shown each time the
        // service is created.
        xposedBridgeFound = isXposedModuleAllowed();
        if(xposedBridgeFound == false) {
            Toast.makeText(getApplicationContext(), "XDA XPOSED IS NOT AVAILABLE OR\nTHIS MODULE IS NOT SELECTED\nIN THE XPOSED INSTALLER.", Toast.LENGTH_LONG).show();
        }

        thePackageManager = this.getPackageManager();
        pleaseWait(10);

        thePackageName = this.getPackageName();
        pleaseWait(10);

        // Preferences file shared with the bridge side; AccelerometerStart true is committed at
        // once, and the call-state handlers and onDestroy later rewrite it.
        theSharedPreference = getSharedPreferences("TheXposedCommunicationPreference", Context.MODE_WORLD_READABLE);
        pleaseWait(10);
        theSharedPreferenceEditor = theSharedPreference.edit();
        pleaseWait(10);
        theSharedPreferenceEditor.putBoolean("AccelerometerStart", true);
        pleaseWait(10);
        theSharedPreferenceEditor.commit();
        pleaseWait(10);
        // If getPackageInfo throws NameNotFoundException, this keeps the bare package name, and
        // the file path built below becomes relative to it.
        thePackageNameThenDirectory = thePackageName;

        try
        {
            thePackageInfo = thePackageManager.getPackageInfo(thePackageNameThenDirectory, 0);
            pleaseWait(10);
            // The app's private data directory; shared preferences live in its shared_prefs folder
            // under the name used by getSharedPreferences.
            thePackageNameThenDirectory = thePackageInfo.applicationInfo.dataDir;
            pleaseWait(10);
        }
        catch (PackageManager.NameNotFoundException TheVarNameNotFoundException)
        {

        }

        thePackageNameThenDirectory = thePackageNameThenDirectory + "/shared_prefs/TheXposedCommunicationPreference.xml";
        theSharedPrefsFile = new File(thePackageNameThenDirectory);
        pleaseWait(10);


        // Widening permissions right after the first commit lets other processes read the flag
        // file from the start.
        if(!theSharedPrefsFile.setReadable(true, false))
        {
            Toast.makeText(getApplicationContext(),
                    "Cannot set file read higher priority.",
                    Toast.LENGTH_LONG).show();
        }
        pleaseWait(10);

        if(!theSharedPrefsFile.setWritable(true, true))
        {
            Toast.makeText(getApplicationContext(),
                    "Cannot set file write higher priority.",
                    Toast.LENGTH_LONG).show();
        }
        pleaseWait(10);
    }

    /**
     * Returns false with no check, which makes xposedBridgeFound false for every run.
     */
    boolean isXposedModuleAllowed()
    {
        return false;
    }

    /**
     * Records the accelerometer accuracy and posts it with the latest axis values, unless the
     * listener is being re-registered, the service is being destroyed or the sensor is not the
     * accelerometer; each exit clears onAccuracyChangedAction so onDestroy can proceed.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        onAccuracyChangedAction = true;

        if(registerUnregisterAction == true)
        {
            onAccuracyChangedAction = false;
            return;
        }
        if(onDestroyStarted == true)
        {
            onAccuracyChangedAction = false;
            return;
        }
        if (!(sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
            onAccuracyChangedAction = false;
            return;
        }

        accelerometerAccuracy = accuracy;

        Intent intentForNotifications = new Intent(this, MainActivity.class);
        intentForNotifications.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Accelerometer Sensor")
                .setContentText("Accuracy = " + String.valueOf(accelerometerAccuracy) + ", x = " + new DecimalFormat("##.#").format(x) + ", y = " + new DecimalFormat("##.#").format(y) + ", z = " + new DecimalFormat("##.#").format(z))
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendIntentForNotifications).setPriority(Notification.PRIORITY_MAX).setOngoing(false).setAutoCancel(true).build();
        nMForNotifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 124816 is shared by each notification this service posts, including the foreground
        // one, so each post replaces the last.
        nMForNotifications.notify(124816, noti);

        onAccuracyChangedAction = false;
    }


    /**
     * Shake detector. After the guards it measures the rate of change of x+y+z between samples at
     * least 100 ms apart, counts samples at or above shakeThreshold in a window of at least
     * bigMeasurementPeriod ms, and toggles the screen when the count reaches theCount. The
     * onSensorChangedAction flag is cleared on each exit because onDestroy waits on it.
     */
    @Override
    public final void onSensorChanged(SensorEvent mAccelerometerValues) {

        onSensorChangedAction = true;

        // Drops samples while a call is ringing or active, a call-state or observer handler is
        // running, or wake-lock work is under way; fromOffHookToIdle and fromRingingToIdle stay
        // set until the call returns to idle.
        if((fromOffHookToOffHook||fromRingingToOffHook||fromRingingToIdle||fromOffHookToIdle||fromIdleToIdle||toggles||wl1wl2Action||previousRing||inTheTelephonyMethod||fromRingingToRinging||inTheContentObserverOnChange))
        {
            onSensorChangedAction = false;
            return;
        }



        if(registerUnregisterAction == true)
        {
            onSensorChangedAction = false;
            return;
        }

        if(onDestroyStarted == true)
        {
            onSensorChangedAction = false;
            return;
        }

        if(!(mAccelerometerValues.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {

            onSensorChangedAction = false;

            return;
        }

        // The first sample only sets the baseline, because a rate needs two samples.
        if(afterFirstSensorChange == false)
        {
            afterFirstSensorChange = true;
            previous = System.currentTimeMillis();
            previousX = mAccelerometerValues.values[0];
            previousY = mAccelerometerValues.values[1];
            previousZ = mAccelerometerValues.values[2];
            bigPrevious = previous;
            bigCount = 0;
            onSensorChangedAction = false;

            return;
        }


        now = System.currentTimeMillis();

        // Within 1000 ms of a toggle, each sample just moves the baseline and clears the window,
        // so motion left over from the shake that caused the toggle cannot start a new count.
        if(((now - previousToggle) < waitBetweenToggles)) {

            previous = System.currentTimeMillis();
            previousX = mAccelerometerValues.values[0];
            previousY = mAccelerometerValues.values[1];
            previousZ = mAccelerometerValues.values[2];
            bigPrevious = previous;
            bigCount = 0;

            onSensorChangedAction = false;
            return;
        }

        // Skips samples closer than 100 ms to the last accepted one; this also keeps difference
        // below from being zero.
        if((now - previous) < measurementPeriod) {

            onSensorChangedAction = false;

            return;
        }



        x = mAccelerometerValues.values[0];
        y = mAccelerometerValues.values[1];
        z = mAccelerometerValues.values[2];

        // Posts the current values on each accepted sample, about every 100 ms while the sensor
        // delivers them.
        Intent intentForNotifications = new Intent(this, MainActivity.class);
        intentForNotifications.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Accelerometer Sensor")
                .setContentText("Accuracy = " + String.valueOf(accelerometerAccuracy) + ", x = " + new DecimalFormat("##.#").format(x) + ", y = " + new DecimalFormat("##.#").format(y) + ", z = " + new DecimalFormat("##.#").format(z))
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendIntentForNotifications).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setOngoing(false).build();
        nMForNotifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMForNotifications.notify(124816, noti);




        x = mAccelerometerValues.values[0];
        y = mAccelerometerValues.values[1];
        z = mAccelerometerValues.values[2];

        now = System.currentTimeMillis();

        // At least 100 ms, since previous was last set at least measurementPeriod before now.
        difference = now - previous;

        previous = now;

        bigNow = now;

        // Rate of change of the axis sum per second: a sum going from 9.8 to 16.8 over 100 ms
        // gives 7 / 100 * 1000 = 70, above the default 40; the same change over 200 ms gives 35,
        // below it.
        acceleration = Math.abs(x + y + z - previousX - previousY - previousZ) / difference * 1000.0F;

        previousX = x; previousY = y; previousZ = z;

        if(acceleration >= shakeThreshold) {

            if(!xposedBridgeUse && !theHighAggressiveness)
            {
                Log.w("Accelerometer : ", "Big Amplitude Detected.");
            }

            // The first over-threshold sample opens the window at its own time and counts as one.
            if(bigCount == 0) {
                bigCount++;
                bigPrevious = bigNow;

                onSensorChangedAction = false;
                return;
            }
            bigCount++;

        }

        // Age of the current window; with no over-threshold sample yet it runs from the last reset
        // or baseline.
        bigDifference = bigNow - bigPrevious;

        // Example with theCount 2 and period 400: big samples at 1000 ms and 1200 ms make bigCount
        // 2 but the window is only 200 ms old, so any sample at 1400 ms or later toggles. Until
        // the window is 400 ms old, counts keep building.
        if(bigCount >= theCount && bigDifference >= bigMeasurementPeriod) {
            toggles = true;
            if(!xposedBridgeUse && !theHighAggressiveness)
            {
                Log.w("Accelerometer : ", "Toggle Detected.");
            }
            // Resets the window and starts the 1000 ms pause, so the next toggle needs a fresh set
            // of shakes.
            bigCount = 0;

            bigDifference = 0;
            bigPrevious = bigNow;
            previousToggle = bigNow;

            if(onDestroyStarted == false)
            {
                // Screen currently held on, so this branch lets it go off.
                if(theScreenToggle == true)
                {
                    theScreenToggle = false;


                    if(!xposedBridgeUse && !theHighAggressiveness)
                    {
                        Log.w("Accelerometer : ", "Screen Down Detected.");
                    }

                    if(wmImageViewScreen == true)
                    {
                        wmImageViewScreen = false;
                        wm.removeView(mImageView);
                    }

                    // Without the bridge and without high aggressiveness, wl3 was taken on
                    // screen-up and is dropped here.
                    if(!xposedBridgeUse && !theHighAggressiveness) {
                        wl3Started = false;
                        while (wl3Counter > 0) {
                            wl3Counter--;
                            wl3.release();
                        }
                    }

                    // In bridge mode one proximity hold is added per screen-down, and screen-up
                    // releases them all through wl2Counter.
                    if(xposedBridgeUse) {

                        wl1wl2Action = true;

                        wl2Started = true;
                        wl2Counter++;
                        wl2.acquire();

                        wl1wl2Action = false;
                        pleaseWait(10);
                    }


                    // Without the bridge, a timeout of 0 lets the system turn the screen off; the
                    // observer ignores 0, so the user's value stays saved.
                    if(!xposedBridgeUse) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, 0);
                    }

                    // Without the bridge every wl1 hold is released so the screen may turn off.
                    // With it, only holds above 20 are released, and since each acquire loop stops
                    // at 20 the wl1 holds stay as they were.
                    if(!xposedBridgeUse) {
                        wl1wl2Action = true;

                        wl1Started = false;
                        while (wl1Counter > 0) {
                            wl1.release();
                            wl1Counter--;
                        }
                        wl1wl2Action = false;
                    }
                    else
                    {
                        wl1wl2Action = true;

                        wl1Started = true;
                        while(wl1Counter > 20)
                        {
                            wl1.release();
                            wl1Counter--;
                        }
                        wl1wl2Action = false;
                    }


                    Toast.makeText(getApplicationContext(), "Screen down soon.", Toast.LENGTH_SHORT).show();

                    previousToggle = System.currentTimeMillis();
                }
                else {

                    // Screen was off, so this branch holds it on again.
                    theScreenToggle = true;



                    if(!xposedBridgeUse && !theHighAggressiveness)
                    {
                        Log.w("Accelerometer : ", "Screen Up Detected.");
                    }

                    // The overlay is added in both modes, before any wake lock is taken.
                    imageViewScreen();

                    // Without the bridge: restore the user's timeout, drop the proximity holds,
                    // take wl3 unless high aggressiveness is on, then top wl1 up to 20 holds.
                    if(!xposedBridgeUse) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, theOSSetScreenDown);
                        wl1wl2Action = true;

                        wl2Started = false;
                        while (wl2Counter > 0) {
                            wl2.release();
                            wl2Counter--;
                        }
                        wl1wl2Action = false;


                        if(theHighAggressiveness == false) {
                            pleaseWait(10);
                            wl3Started = true;
                            while (wl3Counter < 20) {
                                wl3Counter++;
                                wl3.acquire();
                            }
                            pleaseWait(10);
                        }

                        pleaseWait(10);
                        wl1wl2Action = true;

                        wl1Started = true;
                        // Acquires only up to a count of 20, so repeated screen-ups never stack
                        // beyond 20 holds.
                        while (wl1Counter < 20) {
                            wl1Counter++;
                            wl1.acquire();
                        }
                        wl1wl2Action = false;
                    }
                    else
                    {
                        // Ten rounds of releasing wl2 and topping wl1 up to 20; after the first
                        // round the counts are already 0 and 20, so later rounds only raise the
                        // busy flag and sleep 10 ms.
                        for(int f=0;f<10;f++) {
                            wl1wl2Action = true;
                            wl2Started = false;
                            while (wl2Counter > 0) {
                                wl2.release();
                                wl2Counter--;
                            }
                            wl1wl2Action = false;
                            pleaseWait(10);

                            wl1wl2Action = true;

                            wl1Started = true;
                            while (wl1Counter < 20) {
                                wl1Counter++;
                                wl1.acquire();
                            }
                            wl1wl2Action = false;
                        }
                    }


                    Toast.makeText(getApplicationContext(), "Screen up now.", Toast.LENGTH_SHORT).show();


                    previousToggle = System.currentTimeMillis();
                }

                previousToggle = System.currentTimeMillis();
            }

            // Set again after all the toggle work so the 1000 ms pause runs from when the work
            // ended, not from when it began.
            previousToggle = System.currentTimeMillis();
        }
        else
            if(bigCount < theCount && bigDifference >= bigMeasurementPeriod) {
                bigDifference = 0;
                bigPrevious = bigNow;
                bigCount = 0;
            }

        // Clears toggles only here, after any screen switch has finished, which releases the
        // call-state handlers waiting on it.
        toggles = false;
        onSensorChangedAction = false;
    }


    /**
     * Call-state listener. It pauses shake detection during calls by raising phase flags and
     * writing AccelerometerStart false, holds the screen on while ringing, and after a call that
     * rang it lets the screen go off again. Each branch first waits for any toggle or wake-lock
     * loop in progress.
     */
    public class APSL extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNum)
        {
            inTheTelephonyMethod = true;

            // Off-hook: an answered or outgoing call. fromOffHookToIdle stays set until IDLE, so
            // samples are ignored for the whole call.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                fromOffHookToOffHook = true;


                fromOffHookToIdle = true;


                // Waits for an observer run in progress unless that observer is itself waiting for
                // this handler.
                while(inTheContentObserverOnChange&&!theContentObserverWaitsForTheTelephony)
                {
                    pleaseWait(10);
                }

                while((toggles||wl1wl2Action) == true)
                {
                    pleaseWait(10);
                }

                // Tells the other side the accelerometer is paused, then widens the file
                // permissions as after each commit.
                theSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
                theSharedPreferenceEditor.commit();
                if(!theSharedPrefsFile.setReadable(true, false))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file read higher priority.",
                            Toast.LENGTH_LONG).show();
                }
                if(!theSharedPrefsFile.setWritable(true, true))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file write higher priority.",
                            Toast.LENGTH_LONG).show();
                }

                Toast.makeText(getApplicationContext(), "Accelerometer is not\navailable in calls.", Toast.LENGTH_SHORT).show();


                // Clears the ringing-to-off-hook marker, which lets the observer's wait end;
                // fromRingingToIdle and previousRing stay set, so an answered call still runs the
                // post-ring work on IDLE.
                fromRingingToOffHook = false;
                fromOffHookToOffHook = false;

            }

            // Ringing: stop detection, drop proximity holds and make sure wl1 holds the screen on.
            if (state == TelephonyManager.CALL_STATE_RINGING)
            {

                fromRingingToRinging = true;
                fromRingingToIdle = true;
                fromRingingToOffHook = true;

                while((toggles||wl1wl2Action) == true)
                {
                    pleaseWait(10);
                }

                theSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
                theSharedPreferenceEditor.commit();
                if(!theSharedPrefsFile.setReadable(true, false))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file read higher priority.",
                            Toast.LENGTH_LONG).show();
                }
                if(!theSharedPrefsFile.setWritable(true, true))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file write higher priority.",
                            Toast.LENGTH_LONG).show();
                }


                // Releases the proximity holds only if the last wl2 action was an acquire.
                if(wl2Started == true) {
                    wl1wl2Action = true;

                    wl2Started = false;
                    while (wl2Counter > 0) {
                        wl2.release();
                        wl2Counter--;
                    }
                    wl1wl2Action = false;
                }

                pleaseWait(10);

                // Tops wl1 up to 20 only if the screen was not already being held by it.
                if(wl1Started == false) {
                    wl1wl2Action = true;
                    wl1Started = true;
                    while (wl1Counter < 20) {
                        wl1Counter++;
                        wl1.acquire();
                    }
                    wl1wl2Action = false;

                }



                Toast.makeText(getApplicationContext(), "Accelerometer is not\navailable in calls.", Toast.LENGTH_SHORT).show();
                Toast.makeText(getApplicationContext(), "Screen will be up.", Toast.LENGTH_SHORT).show();



                // Marks the screen as held on, so the IDLE handler after this ring runs its
                // screen-down block.
                theScreenToggle = true;
                previousRing = true;
                fromRingingToRinging = false;

            }
            // Idle: a call ended or no call is active. TelephonyManager.listen reports the current
            // state at once, so this branch also runs right after registration with no ring
            // recorded.
            if (state == TelephonyManager.CALL_STATE_IDLE)
            {

                fromIdleToIdle = true;



                while((toggles||wl1wl2Action) == true)
                {
                    pleaseWait(10);
                }

                // Runs only if this call rang first; an outgoing call reaches IDLE with
                // previousRing false and skips this block.
                if(previousRing == true && fromRingingToIdle == true)
                {
                    //There is a previous RING in the telephony.

                    previousRing = false;

                    Toast.makeText(getApplicationContext(), "Accelerometer is available now.", Toast.LENGTH_SHORT).show();

                    Toast.makeText(getApplicationContext(), "Screen will be down.", Toast.LENGTH_SHORT).show();

                    {

                        // Releases the proximity holds and tops wl1 up to 20, the same state as
                        // after a screen-up.
                        wl1wl2Action = true;

                        wl2Started = false;
                        while (wl2Counter > 0) {
                            wl2.release();
                            wl2Counter--;
                        }
                        wl1wl2Action = false;


                        wl1wl2Action = true;
                        wl1Started = true;
                        while (wl1Counter < 20) {
                            wl1Counter++;
                            wl1.acquire();
                        }
                        wl1wl2Action = false;


                        // With high aggressiveness off this reduces to xposedBridgeUse being true:
                        // that case releases wl3, and every other case tops wl3 up to 20, which
                        // matches when onStartCommand creates wl3.
                        if(theHighAggressiveness == false && !(theHighAggressiveness == false && xposedBridgeUse == false)) {
                            wl3Started = false;
                            while (wl3Counter > 0) {
                                wl3Counter--;
                                wl3.release();
                            }
                        }
                        else
                        {
                            wl3Started = true;
                            while (wl3Counter < 20) {
                                wl3Counter++;
                                wl3.acquire();
                            }
                        }

                        // theScreenToggle was set by RINGING, so this repeats the sensor
                        // callback's screen-down steps to let the screen go off after the call.
                        if(theScreenToggle == true)
                        {
                            theScreenToggle = false;

                            if(xposedBridgeUse == false && theHighAggressiveness == false)
                            {
                                Log.w("Accelerometer : ", "Screen Down Detected.");
                            }

                            if(wmImageViewScreen == true)
                            {
                                wmImageViewScreen = false;
                                wm.removeView(mImageView);
                            }

                            if(xposedBridgeUse == false && theHighAggressiveness == false) {
                                wl3Started = false;
                                while (wl3Counter > 0) {
                                    wl3Counter--;
                                    wl3.release();
                                }
                            }

                            if (xposedBridgeUse) {

                                wl1wl2Action = true;

                                wl2Started = true;
                                wl2Counter++;
                                wl2.acquire();

                                wl1wl2Action = false;
                                pleaseWait(10);
                            }

                            if (xposedBridgeUse == false) {
                                Settings.System.putInt(getContentResolver(),
                                        Settings.System.SCREEN_OFF_TIMEOUT, 0);
                            }

                            if (xposedBridgeUse == false) {
                                wl1wl2Action = true;

                                wl1Started = false;
                                while (wl1Counter > 0) {
                                    wl1.release();
                                    wl1Counter--;
                                }
                                wl1wl2Action = false;

                            } else {
                                wl1wl2Action = true;

                                wl1Started = true;
                                while (wl1Counter > 20) {
                                    wl1.release();
                                    wl1Counter--;
                                }
                                wl1wl2Action = false;

                            }

                            Toast.makeText(getApplicationContext(), "Screen down soon.", Toast.LENGTH_SHORT).show();


                            // Starts the 1000 ms pause so a shake right after the call does not
                            // toggle at once.
                            previousToggle = System.currentTimeMillis();
                        }
                    }



                }



                // Detection resumes after each IDLE, with or without a preceding ring.
                theSharedPreferenceEditor.putBoolean("AccelerometerStart", true);
                theSharedPreferenceEditor.commit();
                if(!theSharedPrefsFile.setReadable(true, false))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file read higher priority.",
                            Toast.LENGTH_LONG).show();
                }
                if(!theSharedPrefsFile.setWritable(true, true))
                {
                    Toast.makeText(getApplicationContext(),
                            "Cannot set file write higher priority.",
                            Toast.LENGTH_LONG).show();
                }



                // Clearing these lets onSensorChanged accept samples again and ends the observer's
                // wait.
                fromRingingToOffHook = false;
                fromOffHookToIdle = false;
                fromRingingToIdle = false;
                fromIdleToIdle = false;



            }


            // Lowered last, after all call-state work, so the observer and onDestroy polling it
            // see the finished state.
            inTheTelephonyMethod = false;


            return;
        }
    }

    /**
     * Puts the service in the foreground, reads its settings from the intent extras, takes the
     * wake locks for a screen-on start, then registers the call-state listener before the sensor
     * listener.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        Intent intentForNotifications = new Intent(this, MainActivity.class);
        intentForNotifications.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Accelerometer Sensor")
                .setContentText("Not Monitored")
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendIntentForNotifications).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setOngoing(false).build();
        // startForeground uses the same id 124816 as the sensor notifications, so later posts
        // replace this text.
        startForeground(124816, noti);


        Toast.makeText(getApplicationContext(), "ACCELEROMETER STARTED.", Toast.LENGTH_SHORT).show();

        Bundle bundleGetData = intent.getExtras();

        // Extras are keyed by package name plus a suffix; getBoolean and getInt return false or 0
        // for a missing key, so a missing shakeAmplitude makes the threshold 0 and each accepted
        // sample counts as big.
        accelerometerStarted = bundleGetData.getBoolean(thePackageName + ".accelerometerStart");
        shakeThreshold = bundleGetData.getInt(thePackageName + ".shakeAmplitude");
        bigMeasurementPeriod = bundleGetData.getInt(thePackageName + ".shakePeriod");
        theCount = bundleGetData.getInt(thePackageName + ".shakeCount");
        theHighAggressiveness = bundleGetData.getBoolean(thePackageName + ".highAggressiveness");
        xposedBridgeUse = bundleGetData.getBoolean(thePackageName + ".theXposedBridgeUse");
        // oldXposedBridgeUse keeps a copy of the bridge choice made at start.
        oldXposedBridgeUse = xposedBridgeUse;




        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wl1 = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                |PowerManager.ACQUIRE_CAUSES_WAKEUP,"The Tag 1");
        wl1Started = true;
        // Starts in the screen-held state: 20 holds on wl1, matching theScreenToggle set just
        // below.
        while (wl1Counter < 20) {
            wl1Counter++;
            wl1.acquire();
        }


        theScreenToggle = true;


        // Created in both modes but only acquired on screen-down in bridge mode.
        wl2 = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "The Tag 2");

        if(theHighAggressiveness == true || (theHighAggressiveness == false && xposedBridgeUse == false))
        {
            wl3 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "The Tag 3");
        }



        if(theHighAggressiveness == true || (theHighAggressiveness == false && xposedBridgeUse == false)) {
            wl3Started = true;
            while (wl3Counter < 20) {
                wl3Counter++;
                wl3.acquire();
            }
        }


        mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        mAPSL = new APSL();
        // Registering here makes the listener's first IDLE report arrive after the locks above are
        // in place.
        mTelephonyManager.listen(mAPSL, PhoneStateListener.LISTEN_CALL_STATE);

        pleaseWait(10);


        mSensorManager = (SensorManager)
                getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // SENSOR_DELAY_NORMAL delivers samples more often than the 100 ms spacing onSensorChanged
        // enforces, so many are skipped.
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);


        // If the process is killed, the system restarts the service and hands back this intent, so
        // the extras read above are present again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Tears down in order: waits for in-progress work, unregisters both listeners, restores the
     * user's timeout, drains every wake lock, removes the observer, writes the final preferences,
     * removes the overlay, resets the fields and leaves the foreground.
     */
    @Override
    public void onDestroy()
    {
        // Raised first so the sensor callbacks return early and no new toggle starts while
        // teardown waits.
        onDestroyStarted = true;

        // Waits only for work that is running; the *ToOffHook, *ToRinging and *ToIdle markers
        // checked here are cleared at the end of their handlers, so an ongoing call does not block
        // teardown.
        while((registerUnregisterAction||fromOffHookToOffHook||fromIdleToIdle||onSensorChangedAction||onAccuracyChangedAction||toggles||wl1wl2Action||inTheTelephonyMethod||fromRingingToRinging||inTheContentObserverOnChange))
        {
            pleaseWait(10);
        }

        mSensorManager.unregisterListener(this, mAccelerometer);

        mTelephonyManager.listen(mAPSL, PhoneStateListener.LISTEN_NONE);

        // Writes the user's timeout back even if the last toggle set it to 0.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, theOSSetScreenDown);

        pleaseWait(100);

        // Releases exactly the holds counted, so each reference-counted lock ends with no holds.
        wl1Started = false;
        while (wl1Counter > 0) {
            wl1.release();
            wl1Counter--;
        }

        pleaseWait(10);

        wl2Started = false;
        while (wl2Counter > 0) {
            wl2.release();
            wl2Counter--;
        }
        pleaseWait(10);

        wl3Started = false;
        while (wl3Counter > 0) {
            wl3.release();
            wl3Counter--;
        }
        pleaseWait(10);

        getContentResolver().unregisterContentObserver(theContentObserver);


        // AccelerometerStart false and the last known timeout are committed separately so the
        // other side sees both.
        theSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
        pleaseWait(10);
        theSharedPreferenceEditor.commit();
        pleaseWait(10);
        theSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDown);
        pleaseWait(10);
        theSharedPreferenceEditor.commit();
        pleaseWait(10);
        if(!theSharedPrefsFile.setReadable(true, false))
        {
            Toast.makeText(getApplicationContext(),
                    "Cannot set file read higher priority.",
                    Toast.LENGTH_LONG).show();
        }
        pleaseWait(10);
        if(!theSharedPrefsFile.setWritable(true, true))
        {
            Toast.makeText(getApplicationContext(),
                    "Cannot set file write higher priority.",
                    Toast.LENGTH_LONG).show();
        }
        pleaseWait(10);





        // The overlay is removed only if still attached; the flag is reset below.
        if(wmImageViewScreen == true)
        {
            wm.removeView(mImageView);
        }





        // Puts every field back to its initial value so a later onCreate and onStartCommand start
        // from a clean state.
        accelerometerAccuracy = 0;
        x=0;
        y=0;
        z=0;
        theOSSetScreenDown = 15000;
        theScreenToggle = false;
        wl1Started = false;
        wl2Started = false;
        wl3Started = false;
        wl1Counter = 0;
        wl2Counter = 0;
        wl3Counter = 0;
        previousX = 0; previousY = 0; previousZ = 0; acceleration=0;
        previous = 0; now = 0; difference = 0; bigPrevious = 0; bigNow = 0; bigDifference = 0;
        bigCount = 0;
        previousToggle = 0;
        afterFirstSensorChange = false;
        accelerometerStarted = false;
        shakeThreshold = 40;
        theCount = 2;
        bigMeasurementPeriod = 400;
        theHighAggressiveness = false; theReceivedXDAAcknowledge = false; xposedBridgeUse = false; xposedBridgeFound = false; oldXposedBridgeUse = false;
        theOriginalStart = false; fromOffHookToIdle = false; fromRingingToIdle = false
                ; fromIdleToIdle = false; fromRingingToOffHook = false; previousRing = false
                ; inTheTelephonyMethod = false; fromRingingToRinging = false; fromOffHookToOffHook = false;
        inTheContentObserverOnChange = false; theContentObserverWaitsForTheTelephony = false;
        wl1wl2Action = false; registerUnregisterAction = false; onSensorChangedAction = false
                ; onAccuracyChangedAction = false;afterWaitForTheTelephony = false;
        processorStarted = false;
        processorCount = 0;
        wmImageViewScreen = false;

        Intent intentForNotifications = new Intent(this, MainActivity.class);
        intentForNotifications.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Accelerometer Sensor")
                .setContentText("Not Monitored.")
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendIntentForNotifications).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setOngoing(false).build();
        nMForNotifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts the "Not Monitored." text and cancels it at once, so no notification from this
        // service remains.
        nMForNotifications.notify(124816, noti);
        nMForNotifications.cancel(124816);

        // true removes the foreground notification as well.
        stopForeground(true);

        // Lowered just before super.onDestroy, after the reset above had left it set.
        onDestroyStarted = false;
        super.onDestroy();
    }
}
