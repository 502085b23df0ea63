/*
 * Runs as a foreground Android service that watches the proximity sensor and the phone call state
 * and acts on options from its start intent: it rewrites the system screen-off timeout, holds
 * screen or proximity wake locks, forces the speakerphone during calls, or adds a full-screen
 * overlay that keeps the screen on. onCreate clears state, starts observing the timeout setting
 * and seeds a shared preference file. onStartCommand reads the options and registers the
 * listeners. onSensorChanged and the inner call-state listener then write the timeout to 0 or back
 * to the saved OS value, and they coordinate through busy-wait flags. onDestroy waits for those
 * writes, restores the OS timeout and unregisters everything.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Also serves as the SensorEventListener for the proximity sensor. The same instance is registered
 * in onStartCommand and unregistered in onDestroy under the same menu-bit test, so those two tests
 * must stay matched.
 */
public class ProximitySensorService extends Service implements SensorEventListener
{	
	/**
	 * Sleeps the calling thread for howLong milliseconds; an interruption ends the pause early and
	 * is otherwise ignored. It provides the fixed delay after each setting or preference write and
	 * the poll step of every busy-wait loop.
	 */
	void pleaseWait(long howLong)
	{
		try
		{
			Thread.sleep(howLong);
		}
		catch (InterruptedException e)
		{
			
		}
	}
	
	/////////////////////
	// Proximity sensor.
	/////////////////////
	private SensorManager mSensorManager;
    private Sensor mProximity;
	
	/////////////////
	// Phone Service.
	/////////////////
	TelephonyManager mTelephonyManager;
	/**
	 * Call-state listener, created and registered only in onStartCommand and only when the speaker
	 * option, a timeout mode or sensor monitoring is on; onDestroy stops it under the same
	 * condition.
	 */
	PSL mPSL;
	
	///////////////////////
	// Audio Mode Handling.
	///////////////////////
	AudioManager mAudioManager;
	
	/////////////////////////////////
    // Declare the PowerManager thing.
    /////////////////////////////////
    PowerManager pm;
    /**
     * Screen wake lock acquired when menu bit 1 is set, at the level chosen by theScreenStrength;
     * wl1Started records whether onDestroy must release it.
     */
    private PowerManager.WakeLock wl1;
    /**
     * Proximity screen-off wake lock acquired when menu bit 5 is set; wl2Started guards its
     * release.
     */
    private PowerManager.WakeLock wl2;
    
    Handler mHandler;
    
    private ImageView mImageView;
    private WindowManager wm;
    WindowManager.LayoutParams params;
    
    // package manager objects
    PackageManager thePackageManager;
    String thePackageName;
    
    PackageInfo thePackageInfo;
    /**
     * Starts as the package name, is overwritten with the app's data directory, and then becomes
     * the full path of the preference XML file.
     */
    String thePackageNameThenDirectory;
    
    // the preference objects
    SharedPreferences theSharedPreference;
    SharedPreferences.Editor theSharedPreferenceEditor;
    
    // the directory objects
    File theSharedPrefsFile;
    
    // the screen timeout setting being observed
    Uri theUri;
    
    /**
     * Sensor maximum range, 100 until the sensor is read. A range of 1.0 is treated as a two-state
     * sensor: the covered threshold becomes 0 and the notification shows no cm unit.
     */
    float theProximitySensorMaximalValue = 100.0f;
    
	/**
	 * Option bit mask from the start intent. The bits tested here are 1 (screen wake lock or
	 * overlay), 5 (proximity wake lock plus sensor monitoring), 6 (speakerphone), 7 (sensor-driven
	 * timeout writes) and 9 (Start flag in preferences). The default sets bits 0, 4 and 8, which
	 * this class does not test.
	 */
	int receivedMenuSelection = 1|(1<<4)|(1<<8);
	int accuracyOfTheSensor = 3;
	float distanceOfTheSensor = 100.0f;
	boolean speaker = false;
	int iCounter = 0;
	/**
	 * Number of 100 ms speakerphone-forcing passes at call start; the default of 20 gives about
	 * two seconds.
	 */
	int iCounterMax = 20;
	/**
	 * 0 means no wake lock, 1 dim, 2 bright and 3 full. When it is nonzero, each zero-timeout
	 * write also briefly takes a partial wake lock. A value of 0 together with bit 1 selects the
	 * overlay view instead of a wake lock.
	 */
	int theScreenStrength = 1;
	/**
	 * Timeout mode. With 0 the timeout is left alone during calls. With 1 the OS timeout is
	 * restored on every uncovered reading while off hook. With 3, cover/uncover gestures while off
	 * hook switch between 0 and the OS timeout. Any nonzero value makes the call listener write 0
	 * at off-hook and restore at idle.
	 */
	int theScreenDown = 0;
	/**
	 * OS screen-off timeout in milliseconds that every restore writes back; the content observer
	 * keeps it current and it is saved to preferences as OSScreen.
	 */
	int theOSSetScreenDown = 15000;
	boolean thePhoneChangedTheScreenDown = false;
	boolean inThePhoneListener = false;
	/**
	 * Set at the first OFFHOOK of a call and cleared at IDLE, so repeated OFFHOOK callbacks within
	 * one call do not redo the setup.
	 */
	boolean fromOffHookToIdle = false;
	/**
	 * In-progress markers for each call-state branch; the IDLE branch waits on the off-hook marker
	 * and onDestroy waits on all three.
	 */
	boolean telephoneOffHookInCycle = false, telephoneRingingInCycle = false, telephoneIdleInCycle = false;
	
	/////////////////////////////////
    // Is a flag of the screen timer for the proximity sensor programming.
    /////////////////////////////////
    boolean thePhoneWritesZero = false, thePhoneWritesRecovery = false;
    /**
     * Each flag is true only around a single timeout write, which means the write plus a 100 ms
     * pause. The phone and sensor paths each wait while the other's flags are set, so their writes
     * do not interleave.
     */
    boolean theSensorWritesZero = false, theSensorWritesRecovery = false;
    boolean theSensorIsDownToWrite = false;
    boolean wasTheWriteBeforeAZero = false;
    boolean onDestroyWritesRecovery = false;
    
    /////////////////////////////////
    // These are needed for the Incoming Call.
    /////////////////////////////////
    boolean proximitySensorDidRecovery = false;
    boolean proximitySensorDidZero = false;
    /**
     * From the monitorPS extra; like bits 5 and 7, it turns on sensor listening and notification
     * updates.
     */
    boolean theMonitorPS = false;
    /**
     * Gesture state for timeout mode 3, meaningful only while off hook. The call listener clears
     * it at OFFHOOK and at IDLE, so each call starts from a clean state.
     */
    boolean sensorCovered = false;
    boolean initialSensorUncovered = false;
    boolean sensorCoveredThenUncovered = false;
    boolean theToggleScreen = false;
    boolean yesRecovery = false;
    boolean notTheFirstRunThroughTheSensorWhenOffHook = false;
    boolean notTheFirstRunThroughTheSensor = false;
    boolean intialProximitySensorFireUp = false;
    boolean theTelephonyManagerHasBeenStarted = false;
	
	/////////////////////////////////
    // We will need flags to see if the screen timer WakeLocks have started for on removing, will need to remove them.
    /////////////////////////////////
    boolean wl1Started = false, wl2Started = false;
    boolean afterInitialScreen = false;
    
    //////////////////////////////////////////
    // Need a few string handling code handles.
    //////////////////////////////////////////
    String sensorNotificationString = "Not Monitored";
    /**
     * True once the overlay view has been added, so onDestroy knows to remove it.
     */
    boolean wmImageViewScreen = false;
    
    /**
     * Tracks changes to the system screen-off timeout so that restores use the latest value.
     */
    private ContentObserver theContentObserver = new ContentObserver(mHandler)
    {
      @Override
      public void onChange(boolean selfChange)
      {
        int TheNewScreenDown = 15678;
        
        // 15678 is returned when the setting cannot be read, and matching it skips the update.
        TheNewScreenDown = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15678);
        if(TheNewScreenDown != 15678)
        {
          // A 0 is ignored because this service writes 0 itself; accepting it would overwrite the
          // saved OS timeout.
          if(TheNewScreenDown != 0)
          {
            // Only a changed value is stored and committed.
            if(TheNewScreenDown != theOSSetScreenDown)
            {
              theOSSetScreenDown = TheNewScreenDown;
              
              // Put this value in the file.
              theSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDown);
              
              theSharedPreferenceEditor.commit();
              
              // Permissions are reapplied after each commit: readable by every user and writable
              // by the owner, with a toast if either call fails.
              if(!theSharedPrefsFile.setReadable(true, false))
              {
            	  Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
              }
              if(!theSharedPrefsFile.setWritable(true))
              {
                Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    };
	
	////////////////////////////
	// The special Phone Service.
	////////////////////////////
	public class PSL extends PhoneStateListener
	{
       /**
        * Handles the call-state side of the timeout and speaker logic, and does nothing unless the
        * speaker option or a timeout mode is on. inThePhoneListener brackets the whole callback so
        * onDestroy can wait for it.
        */
       @Override
       public void onCallStateChanged(int state, String incomingNum)
       {
    	 inThePhoneListener = true;
    	 
    	 if(speaker || theScreenDown != 0)
    	 {
	       // OFFHOOK resets the mode-3 gesture state. It then either forces the speaker, writing
	       // timeout 0 once along the way, or, when a timeout mode is set, just writes 0.
	       if(state == TelephonyManager.CALL_STATE_OFFHOOK && !fromOffHookToIdle)
	       {
	         fromOffHookToIdle = true;
	         telephoneOffHookInCycle = true;
	         
	         notTheFirstRunThroughTheSensorWhenOffHook = false;
	         yesRecovery = false;
	         theToggleScreen = false;
	         sensorCovered = false;
	         initialSensorUncovered = false;
	         sensorCoveredThenUncovered = false;
	         proximitySensorDidRecovery = false;
	         proximitySensorDidZero = false;
	         
	         if(speaker)
	         {
	           // Ensures 0 is written at most once during the speaker loop.
	           boolean thePhoneWroteZero = false;
	           
	           // Keep forcing the speaker on for a number of cycles.
	           iCounter = 0;
	           // Example: with iCounterMax 20 there are 20 passes of about 100 ms, each reapplying
	           // in-call mode and speakerphone, about two seconds in all.
	           while(iCounter < iCounterMax)
	           {
	             mAudioManager.setMode(AudioManager.MODE_IN_CALL);
	             mAudioManager.setSpeakerphoneOn(true);
	             
	             if(theScreenDown != 0)
	             {
	               thePhoneChangedTheScreenDown = true;
	               // Skips rather than waits when the sensor is mid-write; the check after the
	               // loop covers that case.
	               if(!theSensorWritesZero && !theSensorWritesRecovery && !thePhoneWroteZero)
	               {
	                 wasTheWriteBeforeAZero = true;
	                 
	                 thePhoneWritesZero = true;
	                 Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
	                 thePhoneWroteZero = true;
	               }
	               
	               // Short partial wake-lock acquire and release after the zero write, done only
	               // when a screen strength is set.
	               if(theScreenStrength != 0)
	               {
	                 // Briefly acquire and release a partial wake lock.
	                 PowerManager.WakeLock wl3 = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.PARTIAL_WAKE_LOCK),"The Tag 3");
	                 wl3.acquire();
	                 wl3.release();
	               }
	             }
	             
	             pleaseWait(100);
	             thePhoneWritesZero = false;
	             iCounter++;
	           }
	           
	           // Reached when the sensor was writing on every pass of the loop; waits for the
	           // sensor, then writes 0.
	           if(theScreenDown != 0 && !thePhoneWroteZero)
	           {
	             thePhoneChangedTheScreenDown = true;
	             while(theSensorWritesZero || theSensorWritesRecovery)
	             {
	               pleaseWait(10);
	             }
	             
	             wasTheWriteBeforeAZero = true;
	             
	             thePhoneWritesZero = true;
	             Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
	             pleaseWait(100);
	             thePhoneWritesZero = false;
	           }
	         }
	         else if(theScreenDown != 0)
	         {
	           // Without the speaker, writes 0 once any sensor write has finished.
	           thePhoneChangedTheScreenDown = true;
	           while(theSensorWritesZero || theSensorWritesRecovery)
	           {
	             pleaseWait(10);
	           }
	           
	           wasTheWriteBeforeAZero = true;
	           
	           thePhoneWritesZero = true;
	           Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
	           pleaseWait(100);
	           thePhoneWritesZero = false;
	           
	           if(theScreenStrength != 0)
	           {
	             // Briefly acquire and release a partial wake lock.
	             PowerManager.WakeLock wl3 = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.PARTIAL_WAKE_LOCK),"The Tag 3");
	             wl3.acquire();
	             wl3.release();
	           }
	         }
	         
	         // Clears the marker that the IDLE branch and onDestroy wait on.
	         telephoneOffHookInCycle = false;
	       }
	       
	       // RINGING takes no action; the marker is set and cleared at once.
	       if(state == TelephonyManager.CALL_STATE_RINGING)
	       {
	         telephoneRingingInCycle = true;
	         telephoneRingingInCycle = false;
	       }
	       
	       if(state == TelephonyManager.CALL_STATE_IDLE)
	       {
	         telephoneIdleInCycle = true;
	         // Waits for any off-hook handling still in progress before undoing it.
	         while(telephoneOffHookInCycle)
	         {
	           pleaseWait(10);
	         }
	         
	         mAudioManager.setMode(AudioManager.MODE_NORMAL);
	         
	         // Restores the saved OS timeout once the sensor is not writing.
	         if(theScreenDown != 0)
	         {
	           while(theSensorWritesZero || theSensorWritesRecovery)
	           {
	             pleaseWait(10);
	           }
	           
	           thePhoneWritesRecovery = true;
	           Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,theOSSetScreenDown);
	           pleaseWait(100);
	           thePhoneWritesRecovery = false;
	           
	           wasTheWriteBeforeAZero = false;
	           proximitySensorDidRecovery = false;
	         }
	         
	         // Clears the gesture and call state, including fromOffHookToIdle, so the next OFFHOOK
	         // is handled again.
	         notTheFirstRunThroughTheSensorWhenOffHook = false;
	         yesRecovery = false;
	         theToggleScreen = false;
	         sensorCovered = false;
	         initialSensorUncovered = false;
	         sensorCoveredThenUncovered = false;
	         proximitySensorDidRecovery = false;
	         proximitySensorDidZero = false;
	         telephoneIdleInCycle = false;
	         fromOffHookToIdle = false;
	         thePhoneChangedTheScreenDown = false;
	       }
    	 }
    	 
    	 inThePhoneListener = false;
       }
	}

	/**
	 * The service is only started, never bound, so this returns null.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{

		return null;
	}

	/**
	 * Clears every field, registers the timeout observer, and reads the current OS timeout, using
	 * 15000 ms if it is unset. It then seeds the preference file with Start false, the default
	 * sensor range and that timeout.
	 */
	@Override
	public void onCreate()
	{

		super.onCreate();
		
		// Program this off in case we re-created the service after an onDestroy call.
	    telephoneIdleInCycle = false;
		telephoneOffHookInCycle = false;
		telephoneRingingInCycle = false;
		speaker = false;
		receivedMenuSelection = 1|(1<<4)|(1<<8);
		accuracyOfTheSensor = 3;
		distanceOfTheSensor = 100.0f;
		iCounter = 0;
		iCounterMax = 20;
		theScreenStrength = 1;
		theScreenDown = 0;
	    theOSSetScreenDown = 15000;
	    thePhoneChangedTheScreenDown = false;
		wmImageViewScreen = false;
		wl1Started = false;
		wl2Started = false;
		inThePhoneListener = false;
		fromOffHookToIdle = false;
		theProximitySensorMaximalValue = 100.0f;
		afterInitialScreen = false;
		sensorNotificationString = "Not Monitored";
		thePhoneWritesZero = false;
		thePhoneWritesRecovery = false;
		theSensorWritesZero = false;
	    theSensorWritesRecovery = false;
	    theSensorIsDownToWrite = false;
	    wasTheWriteBeforeAZero = false;
		onDestroyWritesRecovery = false;
		proximitySensorDidRecovery = false;
		proximitySensorDidZero = false;
		theMonitorPS = false;
		sensorCovered = false;
		initialSensorUncovered = false;
		sensorCoveredThenUncovered = false;
		theToggleScreen = false;
		yesRecovery = false;
		notTheFirstRunThroughTheSensorWhenOffHook = false;
		notTheFirstRunThroughTheSensor = false;
		intialProximitySensorFireUp = false;
		theTelephonyManagerHasBeenStarted = false;
		
		theUri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
   	    pleaseWait(100);
   	    // Registered with descendant notifications on; onDestroy unregisters it.
   	    getContentResolver().registerContentObserver(theUri, true,theContentObserver);
   	    pleaseWait(100);
   	    theOSSetScreenDown = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,15000);
   	    pleaseWait(100);
		
		// Initialize the handles to get the package info.
	    thePackageManager = getPackageManager();
	    pleaseWait(10);
	    thePackageName = getPackageName();
	    pleaseWait(10);
	    
	    // Initialize where our preferences are.
	    theSharedPreference = getSharedPreferences("TheXposedCommunicationPreference", MODE_WORLD_READABLE);
	    pleaseWait(10);
	    // One editor is kept for the service's lifetime and used by every later commit.
	    theSharedPreferenceEditor = theSharedPreference.edit();
	    pleaseWait(10);
	    
	    theSharedPreferenceEditor.putBoolean("Start", false);
		pleaseWait(10);
		theSharedPreferenceEditor.commit();
		pleaseWait(10);
		
		theSharedPreferenceEditor.putFloat("ProximitySensorMaximalValue", theProximitySensorMaximalValue);
		pleaseWait(10);
		theSharedPreferenceEditor.commit();
		pleaseWait(10);
	    
	    // Put the OS screen timeout in the file.
        theSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDown);
        pleaseWait(10);
        theSharedPreferenceEditor.commit();
        pleaseWait(10);
	    
	    // If the package lookup fails, the directory stays the bare package name and the path
	    // built below becomes relative.
	    thePackageNameThenDirectory = thePackageName;
	    try
	    {
	      thePackageInfo = thePackageManager.getPackageInfo(thePackageNameThenDirectory,0);
	      pleaseWait(10);
	      thePackageNameThenDirectory = thePackageInfo.applicationInfo.dataDir;
	      pleaseWait(10);
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	      
	    }
	    thePackageNameThenDirectory = thePackageNameThenDirectory + "/shared_prefs/TheXposedCommunicationPreference.xml";
	    theSharedPrefsFile = new File(thePackageNameThenDirectory);
	    pleaseWait(10);
	    // Makes the preference file readable by every user and writable by its owner, which lets
	    // other processes read its values; each failure shows a long toast.
	    if(!theSharedPrefsFile.setReadable(true, false))
	    {
	      Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
	    }
	    pleaseWait(10);
	    if(!theSharedPrefsFile.setWritable(true))
	    {
	      Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
	    }
	    pleaseWait(10);
	}

	/**
	 * When monitoring is on, records the new accuracy, rereads the sensor's maximum range and
	 * reposts notification 1248. That notification replaces the foreground one because the ids
	 * match.
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	  // Do something here if sensor accuracy changes.
	  if(theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
	  {
	    accuracyOfTheSensor = accuracy;
	    theProximitySensorMaximalValue = mProximity.getMaximumRange();
        
        sensorNotificationString = "Accuracy = " + String.valueOf(accuracyOfTheSensor) + ", Distance = " + String.valueOf(distanceOfTheSensor);
        // A two-state sensor reporting range 1.0 gets no unit.
        if(theProximitySensorMaximalValue != 1.0)
        {
          sensorNotificationString = sensorNotificationString + "cm";
        }
        
        Intent intentForNotifications = new Intent(this,MainActivity.class);
        intentForNotifications.setFlags
        (Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification brings MainActivity forward; the clear-top and single-top flags
        // reuse an existing instance.
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        
        Notification noti = new Notification.Builder(this)
  		  .setContentTitle("Proximity Sensor")
  		  .setContentText(sensorNotificationString)
  		  .setSmallIcon(R.drawable.notificationicon)
  		  .setContentIntent(pendIntentForNotifications)
  		  .setPriority(Notification.PRIORITY_MAX)
  		  .setAutoCancel(true)
  		  .build();
        
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1248, noti);
	  }
	}


	/**
	 * Classifies each reading as covered or uncovered. From the menu bits, timeout mode and call
	 * state, it decides whether to write timeout 0 (covered) or restore the OS timeout
	 * (uncovered), then updates the mode-3 gesture state and reposts the notification. Readings
	 * are ignored unless sensor monitoring is on.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
	  // Set when not off hook and the menu allows the sensor to write the screen timeout.
	  boolean skiptheTelephoneInformation = false;
	
	  if(theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
	  {
	    distanceOfTheSensor = event.values[0];
	    theProximitySensorMaximalValue = mProximity.getMaximumRange();
	  
	    ///////////////////////////////////////////////////////////////////////////////////
        // Would be nice to get call status.  TelephonyManager.CALL_STATE_OFFHOOK = 2 rule.
        ///////////////////////////////////////////////////////////////////////////////////
        int theStateOfTheCall = 0;
        // The call state is read only when the call listener was started; otherwise it stays 0,
        // which is CALL_STATE_IDLE.
        if(theTelephonyManagerHasBeenStarted)
        {
          theStateOfTheCall = mTelephonyManager.getCallState();
          // With bit 7, or with bits 5 and 9 together, any state other than off hook lets the
          // sensor write the timeout directly.
          if((receivedMenuSelection&(1<<7)) == (1<<7))
	      {
	        if(theStateOfTheCall != TelephonyManager.CALL_STATE_OFFHOOK)
	        {
	          skiptheTelephoneInformation = true;
	        }
	      }
	      if((receivedMenuSelection&((1<<5)|(1<<9))) == ((1<<5)|(1<<9)))
	      {
	        if(theStateOfTheCall != TelephonyManager.CALL_STATE_OFFHOOK)
	        {
	          skiptheTelephoneInformation = true;
	        }
	      }
        }
        
        ////////////////////////////////////////////////////////////////////////////////////
        // The distance at or below which the sensor counts as covered.
        ////////////////////////////////////////////////////////////////////////////////////
        float theProximitySensorLevel = 0.0f;
        // Threshold examples: range 1.0 gives 0, so only a reading of 0 counts as covered; range
        // 5.0 gives 3; range 2.0 gives 1.
        if(theProximitySensorMaximalValue == 1.0f)
        {
          theProximitySensorLevel = 0.0f;
        }
        else
        {
          if(theProximitySensorMaximalValue > 3.0f)
          {
            theProximitySensorLevel = 3.0f;
          }
          else
          {
            theProximitySensorLevel = theProximitySensorMaximalValue / 2.0f;
          }
        }
        if(event.values[0] <= theProximitySensorLevel)
        {
		  theSensorIsDownToWrite = true;
		  
		  // Mode 3 only records the cover here; it acts on the next uncover.
		  if(theScreenDown == 3)
		  {
		    if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
			{
			  sensorCovered = true;
			}
		  }
			
		  // Writes 0 when direct writes are allowed (the skip flag, or bit 7 with mode 0), or in
		  // mode 3 off hook after an uncover that restored the timeout with the toggle on. Trace
		  // in mode 3: a cover followed by an uncover restores and arms; the next cover writes 0;
		  // the next uncover turns the toggle off and does nothing. So only every second
		  // cover-uncover pair restores.
		  if(skiptheTelephoneInformation||((receivedMenuSelection&(1<<7)) == (1<<7) && (theScreenDown == 0)) || ((theScreenDown == 3) && (theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK && intialProximitySensorFireUp && notTheFirstRunThroughTheSensor && initialSensorUncovered && notTheFirstRunThroughTheSensorWhenOffHook && yesRecovery && theToggleScreen)))
		  {
			proximitySensorDidRecovery = false;
			proximitySensorDidZero = true;
			
			// Waits for any call-listener write to finish before writing.
			while(thePhoneWritesZero || thePhoneWritesRecovery)
			{
			  pleaseWait(10);
			}
			  wasTheWriteBeforeAZero = true;
			
			theSensorWritesZero = true;
			Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
			pleaseWait(100);
			theSensorWritesZero = false;
	      
	        if(theScreenStrength != 0)
	        {
	    	  // Briefly acquire and release a partial wake lock.
	    	  PowerManager.WakeLock wl3 = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.PARTIAL_WAKE_LOCK),"The Tag 3");
	    	  wl3.acquire();
	    	  wl3.release();
	        }
	        
	        // Bit 1 suppresses these toasts.
	        if((receivedMenuSelection&(1<<1)) != (1<<1))
	        {
	    	  if(theScreenDown == 3)
		      {
		        if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
		        {
			      Toast.makeText(getApplicationContext(), "The screen will be down soon.", Toast.LENGTH_SHORT).show();
		        }
		      }
	        }
	      }
		  else
		  {
		    proximitySensorDidZero = false;
		  }
	   
	    } 
	    else
	    {
	      // In mode 3 off hook, an uncover after a cover flips theToggleScreen, and an uncover
	      // without a preceding cover clears it.
	      if(theScreenDown == 3)
		  {
		    if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
			{
			  if(sensorCovered)
			  {
			    sensorCoveredThenUncovered = true;
			    
			    if(!theToggleScreen)
			    {
				  theToggleScreen = true;
			    }
			    else
			    {
			      theToggleScreen = false;
			    }			  
			  }
			  else
			  {
			    theToggleScreen = false;
			    sensorCoveredThenUncovered = false;
			  }					
			  
			  initialSensorUncovered = true;
			  sensorCovered = false;
			}
		  }
		   
		  // Restores the OS timeout when direct writes are allowed, on every uncover in mode 1 off
		  // hook, or in mode 3 when the toggle has just flipped on after a cover.
		  if(skiptheTelephoneInformation||((receivedMenuSelection&(1<<7)) == (1<<7) && (theScreenDown == 0)) || (theScreenDown == 1 && theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK) || ((theScreenDown == 3) && (theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK && intialProximitySensorFireUp && sensorCoveredThenUncovered && theToggleScreen)))
		    {
			  proximitySensorDidRecovery = true;
			  proximitySensorDidZero = false;
			
			  while(thePhoneWritesZero || thePhoneWritesRecovery)
			  {
				pleaseWait(10);  
			  }
			
			  theSensorWritesRecovery = true;
			  Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,theOSSetScreenDown);
	          pleaseWait(100);
	          theSensorWritesRecovery = false;
	        
	          wasTheWriteBeforeAZero = false;
	        
	          // yesRecovery arms the next covered reading in mode 3; any uncover that does not
	          // restore clears it.
	          if(theScreenDown == 3)
	          {
		        if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
		        {
		          yesRecovery = true;
		        }
	          }
	          if((receivedMenuSelection&(1<<1)) != (1<<1))
			  {
			    if(theScreenDown == 1 || theScreenDown == 3)
			    {
			      if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
			      {
				    Toast.makeText(getApplicationContext(), "The screen will be down by OS.", Toast.LENGTH_SHORT).show();
			      }
			    }
			  }
		    }
		    else
		    {
		      proximitySensorDidRecovery = false;
		      yesRecovery = false;
		    }
		    theSensorIsDownToWrite = false;
	    }
	    
	    // Marks that a reading has been handled. In mode 3 off hook this is also recorded per
	    // call, so a zero write needs at least one earlier off-hook reading.
	    notTheFirstRunThroughTheSensor = true;
	    
	    if(theScreenDown == 3)
	    {
	      if(theStateOfTheCall == TelephonyManager.CALL_STATE_OFFHOOK)
	      {
	        notTheFirstRunThroughTheSensorWhenOffHook = true;
	      }
	      else
	      {
	        notTheFirstRunThroughTheSensorWhenOffHook = false;
	      }
	    }
	    else
	    {
	      notTheFirstRunThroughTheSensorWhenOffHook = false;
	    }
        
        // Update the notification with latest proximity sensor values.
        sensorNotificationString = "Accuracy = " + String.valueOf(accuracyOfTheSensor) + ", Distance = " + String.valueOf(distanceOfTheSensor);
        if(theProximitySensorMaximalValue != 1.0)
        {
          sensorNotificationString = sensorNotificationString + "cm";
        }
        
        Intent intentForNotifications = new Intent(this,MainActivity.class);
        intentForNotifications.setFlags
        (Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentForNotifications.setAction(Intent.ACTION_MAIN);
        intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
        
        Notification noti = new Notification.Builder(this)
  		  .setContentTitle("Proximity Sensor")
  		  .setContentText(sensorNotificationString)
  		  .setSmallIcon(R.drawable.notificationicon)
  		  .setContentIntent(pendIntentForNotifications)
  		  .setPriority(Notification.PRIORITY_MAX)
  		  .setAutoCancel(true)
  		  .build();
        
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1248, noti);
	  }
	  
	  // Set even when monitoring is off. The mode-3 tests require it, so in mode 3 the first
	  // reading never writes.
	  intialProximitySensorFireUp = true;
	}
	
	/**
	 * Goes foreground at once with notification 1248, then reads the options from the intent
	 * extras, whose keys are prefixed with the package name. It registers the call listener and
	 * sensor as the options require, updates the preference file, and sets up the overlay and wake
	 * locks. START_REDELIVER_INTENT makes the system restart the service with the last intent
	 * after the process is killed, so these steps run again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	  super.onStartCommand(intent, flags, startId);
		
	  Intent intentForNotifications = new Intent(this,MainActivity.class);
	  intentForNotifications.setFlags
	  (Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intentForNotifications.setAction(Intent.ACTION_MAIN);
      intentForNotifications.addCategory(Intent.CATEGORY_LAUNCHER);
      PendingIntent pendIntentForNotifications = PendingIntent.getActivity(this, 0, intentForNotifications, 0);
      
      Notification noti = new Notification.Builder(this)
  	    .setContentTitle("Proximity Sensor")
  	    .setContentText("Not Monitored")
  	    .setSmallIcon(R.drawable.notificationicon)
  	    .setContentIntent(pendIntentForNotifications)
  	    .setPriority(Notification.PRIORITY_MAX)
  	    .setAutoCancel(true)
  	    .build();
        
      startForeground(1248, noti);
	  		
	  			// Missing extras read as 0 or false, which leaves that option off.
	  			Bundle bundleGetData = intent.getExtras();
	  			
	  			receivedMenuSelection = bundleGetData.getInt(thePackageName + ".menuSelection");
	  			iCounterMax = bundleGetData.getInt(thePackageName + ".speakerCycleValue");
	  			theScreenStrength = bundleGetData.getInt(thePackageName + ".screenStrength");
	  			theScreenDown = bundleGetData.getInt(thePackageName + ".screenDown");
	  			theMonitorPS = bundleGetData.getBoolean(thePackageName + ".monitorPS");
	  			
	  			if((receivedMenuSelection&(1<<6)) == (1<<6))
	  			{
	  				speaker = true;
	  			}
	  			else
	  			{
	  				speaker = false;
	  			}
	  			
	  			// Same condition as in onDestroy; the call listener and audio manager exist only
	  			// when it holds.
	  			if (speaker || theScreenDown != 0 || theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
	  			{
	  			  mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	  			  mPSL = new PSL();
	  			  mTelephonyManager.listen(mPSL,PhoneStateListener.LISTEN_CALL_STATE);
	  			  
	  			  mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	  			  pleaseWait(10);
	  			  
	  			  theTelephonyManagerHasBeenStarted = true;
	  			}
	  			else
	  			{
	  				theTelephonyManagerHasBeenStarted = false;
	  			}

	  			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	  			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	  			// Sensor monitoring is on for monitorPS, bit 5 or bit 7; onSensorChanged and
	  			// onAccuracyChanged test the same condition.
	  			if(theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
	  			{
	  				mSensorManager.registerListener(this, mProximity,SensorManager.SENSOR_DELAY_NORMAL);	
	  				pleaseWait(10);
	  			}
	  			
	  			// Now lets write to our shared preference files.
	  			pleaseWait(100);
	  			
	  			// The power manager is fetched only for bits 1 and 5, which are the only paths
	  			// that create wl1 and wl2.
	  			if((receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<1)) == (1<<1))
	  			{
	  			  pm = (PowerManager)getSystemService(POWER_SERVICE);
	  			  pleaseWait(10);
	  			}
	  			
	  			theSharedPreferenceEditor.putBoolean("Start", false);
	  			pleaseWait(10);
	  			theSharedPreferenceEditor.commit();
	  			pleaseWait(10);
	  			
	  			if(mProximity != null)
	  			{
	  			  theProximitySensorMaximalValue = mProximity.getMaximumRange();
	  			}
				
				theSharedPreferenceEditor.putFloat("ProximitySensorMaximalValue", theProximitySensorMaximalValue);
				pleaseWait(10);
				theSharedPreferenceEditor.commit();
				pleaseWait(10);
	  			
	  			// Start was just reset to false and committed; it is set true only with bit 9.
	  			if ((receivedMenuSelection&(1<<9)) == (1<<9))
	  			{
	  				theSharedPreferenceEditor.putBoolean("Start", true);
	  	  		    pleaseWait(10);
	  				theSharedPreferenceEditor.commit();
	  				pleaseWait(10);
	  			}
	  			
	  			if(!theSharedPrefsFile.setReadable(true, false))
	  		    {
	  		      Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
	  		    }
	  		    pleaseWait(10);
	  		    if(!theSharedPrefsFile.setWritable(true))
	  		    {
	  		      Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
	  		    }
	  		    pleaseWait(10);
	  			
	  			// Strength 0 with bit 1 adds a full-screen translucent system overlay that keeps
	  			// the screen on and shows over the lock screen, in place of a wake lock.
	  			if(theScreenStrength == 0 && (receivedMenuSelection&(1<<1)) == (1<<1))
	  			{
	  			  wmImageViewScreen = true;
	  			  
	  			  wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	  			  mImageView = new ImageView(this);
	  			  params = new WindowManager.LayoutParams(
	  					  WindowManager.LayoutParams.MATCH_PARENT,
	  					  WindowManager.LayoutParams.MATCH_PARENT,
	  					  WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
	  					  WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
	  					  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
	  					  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	  					  PixelFormat.TRANSLUCENT);
	  			  params.flags|=WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
	  			  params.flags|=WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
	  			  params.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	  			  wm.addView(mImageView,params);
	  			  mImageView.getWindowSystemUiVisibility();
	  			  mImageView.setKeepScreenOn(true);
	  			}
	  			else
	  			{
	  			  wmImageViewScreen = false;
	  			}
	  			
	  			// Clears the release flags for any wake lock that was not requested, before the
	  			// acquire blocks below set them.
	  			if((receivedMenuSelection&(1<<5)) != (1<<5) && (receivedMenuSelection&(1<<1)) != (1<<1))
	  			{
	  		      wl1Started = false;
	  		      wl2Started = false;
	  			}
	  			if((receivedMenuSelection&(1<<5)) != (1<<5))
	  			{
	  			  wl2Started = false;
	  			}
	  			if((receivedMenuSelection&(1<<1)) != (1<<1))
	  			{
	  			  wl1Started = false;
	  			}
		  				  			
	  			if((receivedMenuSelection&(1<<1)) == (1<<1))
		  	    {
	  				if((receivedMenuSelection&(1<<5)) != (1<<5))
	  				{
	  		          wl2Started = false;
	  				}
		  	    
		  	      if(theScreenStrength != 0)
		  	    	wl1Started = true;
		  	      else
		  	        wl1Started = false;
		  	    
		  	      // Wake lock levels: 1 dim, 2 bright, 3 full.
		  	      if(theScreenStrength == 1)
		  	      {
		  	        wl1 = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK),"The Tag");
		  	        wl1.acquire();
		  	        pleaseWait(10);
		  	      }
		  	      if(theScreenStrength == 2)
		  	      {
		  	        wl1 = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK),"The Tag");
		  	        wl1.acquire();
		  	        pleaseWait(10);
		  	      }
		  	      if(theScreenStrength == 3)
		  	      {
		  	        wl1 = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK),"The Tag");
		  	        wl1.acquire();
		  	        pleaseWait(10);
		  	      }
		  	    }
	  			
	  			if((receivedMenuSelection&(1<<5)) == (1<<5))
	  			{
	  				if((receivedMenuSelection&(1<<1)) != (1<<1))
	  				{
	  		          wl1Started = false;	
	  				}
	  				wl2Started = true;	
	  				// This wake lock turns the screen off while the sensor is covered.
	  				wl2 = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"The Tag 2");
	  			    wl2.acquire();
	  			    pleaseWait(10);
	  			}

	  			Toast.makeText(getApplicationContext(), "PROXIMITY SENSOR STARTED.", Toast.LENGTH_SHORT).show();
	  		
	return START_REDELIVER_INTENT;
	}
	
	/**
	 * Tears down in a fixed order. It removes the overlay, waits until no call handling or timeout
	 * write is in progress, and restores the saved OS timeout. It then releases the wake locks,
	 * unregisters the sensor, call listener and observer, writes the final preferences, clears all
	 * fields and leaves the foreground.
	 */
	@Override
	public void  onDestroy()
	{
	  if(wmImageViewScreen)
	  {
	    wm.removeView(mImageView);
	  }
	  
	  // Waiting here keeps the final restore from being overwritten by a zero write that is still
	  // in flight.
	  while(telephoneOffHookInCycle || telephoneRingingInCycle || telephoneIdleInCycle || inThePhoneListener || theSensorWritesZero || theSensorWritesRecovery || thePhoneWritesZero || thePhoneWritesRecovery)
	  {
	    pleaseWait(10);
	  }
		
	  while(thePhoneWritesZero || thePhoneWritesRecovery || theSensorWritesZero || theSensorWritesRecovery)
	  {
	    pleaseWait(10);
	  }
	  // onDestroyWritesRecovery brackets the final restore write.
	  onDestroyWritesRecovery = true;
	  {
	    Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,theOSSetScreenDown);
	  	pleaseWait(100);
	  }
	  onDestroyWritesRecovery = false;
	  if(wl1Started)
	  {
	    wl1.release();
	  }
	  if(wl2Started)
	  {
		wl2.release();  
	  }
	  pleaseWait(10);
	  
		// Mirrors the registration tests in onStartCommand, so each listener is removed only if it
		// was added.
		if(theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
		{
		  mSensorManager.unregisterListener(this);
		  pleaseWait(10);
		}
	  
		if (speaker || theScreenDown != 0 || theMonitorPS || (receivedMenuSelection&(1<<5)) == (1<<5) || (receivedMenuSelection&(1<<7)) == (1<<7))
		{
		  if(speaker)
		  {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		  }
			mTelephonyManager.listen(mPSL, PhoneStateListener.LISTEN_NONE);
			pleaseWait(10);
		}
		
	    // Stops timeout tracking; the value saved below is the last one seen.
	    getContentResolver().unregisterContentObserver(theContentObserver);
	    
	    // Leaves Start false and the latest OS timeout in the file after the service stops.
	    theSharedPreferenceEditor.putBoolean("Start", false);
	    pleaseWait(10);
	    theSharedPreferenceEditor.commit();
	    pleaseWait(10);
	    
	    // Put the OS screen timeout in the file.
	    theSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDown);
	    pleaseWait(10);
	    theSharedPreferenceEditor.commit();
	    pleaseWait(10);
	    
	    if(!theSharedPrefsFile.setReadable(true, false))
	    {
	      Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
	    }
	    pleaseWait(10);
	    if(!theSharedPrefsFile.setWritable(true))
	    {
	      Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
	    }
	    pleaseWait(10);

	    			
		// program this off in case we re-created the service after an onDestroy call.
	    telephoneIdleInCycle = false;
		telephoneOffHookInCycle = false;
		telephoneRingingInCycle = false;
		speaker = false;
		receivedMenuSelection = 1|(1<<4)|(1<<8);
		accuracyOfTheSensor = 3;
		distanceOfTheSensor = 100.0f;
		iCounter = 0;
		iCounterMax = 20;
		theScreenStrength = 1;
		theScreenDown = 0;
	    theOSSetScreenDown = 15000;
	    thePhoneChangedTheScreenDown = false;
		wmImageViewScreen = false;
		wl1Started = false;
		wl2Started = false;
		inThePhoneListener = false;
		fromOffHookToIdle = false;
		theProximitySensorMaximalValue = 100.0f;
		afterInitialScreen = false;
		sensorNotificationString = "Not Monitored";
		thePhoneWritesZero = false;
		thePhoneWritesRecovery = false;
		theSensorWritesZero = false;
	    theSensorWritesRecovery = false;
	    theSensorIsDownToWrite = false;
	    wasTheWriteBeforeAZero = false;
		onDestroyWritesRecovery = false;
		proximitySensorDidRecovery = false;
		proximitySensorDidZero = false;
		theMonitorPS = false;
		sensorCovered = false;
		initialSensorUncovered = false;
		sensorCoveredThenUncovered = false;
		theToggleScreen = false;
		yesRecovery = false;
		notTheFirstRunThroughTheSensorWhenOffHook = false;
		notTheFirstRunThroughTheSensor = false;
		intialProximitySensorFireUp = false;
		theTelephonyManagerHasBeenStarted = false;
	    
	    // Also removes the foreground notification 1248.
	    stopForeground(true);
	    
		super.onDestroy();
	}

}
