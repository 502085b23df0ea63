/*
 * Runs the main settings screen for a proximity sensor and accelerometer helper. Options menu
 * choices are stored in fields, chiefly the menuSelection bitmask plus the screen, shake, speaker
 * and monitor values. updateMenuSelectionText turns them into a one-line summary and a numbered
 * list and marks clashing choices. Start packs the same fields into intent extras for
 * ProximitySensorService and, when the checks allow it, AccelerometerSensorService. A shared
 * preferences file opened world-readable carries flags such as Start, AccelerometerStart and
 * XDAAcknowledge; onCreate seeds it and Stop and Exit reset it. The info and more buttons reveal
 * hidden rows and WebView pages, with Timer tasks, an AsyncTask, a progress dialog and
 * runOnUiThread ordering the loading, scrolling and cleanup across threads.
 */
package meldalio.proximitysensor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields below are given their start values three times: at the declaration, again in
 * onCreate and again in ExitButtonPressed. A new default therefore has to be written in all three
 * places, or the value left by a previous run of the activity can leak into the next one. Fields
 * declared further down the class, such as the timers, flags and orientation state, follow the
 * same pattern.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Bit layout used throughout the class: bits 0 to 3 are the screen group (1 as per OS, 2
     * always powered). Bits 4 to 7 are the proximity group (16 as per OS, 32 control the screen,
     * 64 speaker when in call, 128 screen down slowly). Bits 8 and up are the disallow group (256
     * as per OS, 512 disallow). Each menu handler clears its group before setting one bit, so each
     * group holds exactly one bit. 273 is 256 + 16 + 1, which is "as per OS" in all three groups.
     */
    int menuSelection = 273; // 1 as per OS for screen, 2 always powered
    /**
     * Counted in tenths of a second: updateMenuSelectionText divides by 10.0f, so 20 prints as
     * "2.0s" and the menu choices 5 to 160 span 0.5s to 16s. The raw value is what Start sends to
     * the proximity service.
     */
    int speakerCycleValue = 20; // 2s default
    int screenStrength = 1; // 0 processor not affected, 1 weak, 2 medium, 3 strong
    int screenDown; // 0 as per OS, 1 switch, 2 down, 3 toggle when in calls
    boolean startedService;
    /**
     * Volatile because the Timer thread writes it in clearStopButton while StopButtonPressed reads
     * it in a spin loop on the UI thread. Without volatile, the loop could keep seeing a stale
     * true.
     */
    volatile boolean stopButton;
    boolean rooted;
    String strOS;
    /**
     * Set from isXposedModuleAllowedMain in onCreate and written to the preference key
     * XDAAcknowledge. It also selects the acknowledge text shown on the info page.
     */
    boolean theXposedBridgeFound;
    /**
     * Holds the "Start" preference as it was found at launch, read before onCreate overwrites that
     * key with false. This lets the info page report the status left behind by an earlier session.
     */
    boolean theXposedBridgePreviousStatus;
    /**
     * Chosen in the accelerometer Xposed submenu and passed only to AccelerometerSensorService as
     * an extra.
     */
    boolean theXposedBridgeUse;
    /**
     * When true, the proximity service is asked to monitor. Start also treats this as a proximity
     * mode that conflicts with the accelerometer.
     */
    boolean monitorPS;
    SharedPreferences theMainSharedPreference;
    SharedPreferences.Editor theMainSharedPreferenceEditor;
    File theMainSharedPrefsFile;
    PackageManager theMainPackageManager;
    PackageInfo theMainPackageInfo;
    String theMainPackageName;
    /**
     * Reused for three values in turn: first the package name, then the application's data
     * directory, then the full path of the preferences XML under shared_prefs.
     */
    String theMainPackageNameThenDirectory;
    boolean accelerometerStart;
    /**
     * Shake settings for the accelerometer service. The amplitude is picked from 10 to 400, the
     * period is in milliseconds from 100 to 4000, and the count runs from 1 to 8 in 100ms units.
     * The valid set requires shakeCount * 100 to be no larger than shakePeriod; the default count
     * of 2 against a period of 400 passes (200 <= 400).
     */
    int shakeAmplitude = 40;
    int shakeCount = 2;
    int shakePeriod = 400;
    boolean highAggressiveness;
    /**
     * Timer and task that clear stopButton about 333ms after Stop. They are recreated on every
     * Stop press, and clearStopButton cancels them from inside the task.
     */
    Timer theSeconds;
    theSecondsTask theTask;
    /**
     * Sixteen slots, of which updateMenuSelectionText fills thirteen: one for each ", "-separated
     * section of the summary line.
     */
    String menuSectionManyStrings[] = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Index of the last filled slot rather than a count, so with thirteen sections it is 12. The
     * display loop therefore iterates with <=.
     */
    int numberOfMenuStrings;
    /**
     * True while the info rows are shown; only then does updateMenuSelectionText rewrite the
     * numbered list view.
     */
    boolean infoHideDisplayed;
    /**
     * False until onPrepareOptionsMenu has run once, so the "MENU ON" toast is skipped when the
     * menu is first prepared.
     */
    boolean notInitialMenuCall;
    /**
     * Screen-off timeout in milliseconds, read from system settings in onCreate with 15000 as the
     * fallback, then stored under the preference key OSScreen.
     */
    int theOSSetScreenDownMain = 15000;

    /**
     * Returns true as soon as a file named binaryName exists in any of the fixed directories
     * below. It returns false if none has it, and also when a check cannot see the file. Only
     * existence is tested, not whether the file can be executed.
     */
    static public boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                    "/data/local/xbin/", "/data/local/bin/",
                    "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
            for (String where : places) {
                if (new File(where + binaryName).exists()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Root is assumed only when a binary named "su" appears in one of findBinary's directories.
     */
    private static boolean isRooted() {
        return findBinary("su");
    }

    /**
     * Blocks the calling thread with Thread.sleep. An interrupt ends the pause early and is
     * swallowed. It is called on the UI thread in many places, so each call holds up drawing and
     * input for its full length.
     */
    void pleaseWaitMain(long msMain) {
        try { // Please wait.
            Thread.sleep(msMain);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Waits on this activity's monitor, so unlike pleaseWaitMain it can be cut short by a notify
     * on the same object, as well as by the timeout or an interrupt.
     */
    void pleaseRealWaitMain(long msRealMain) {
        try { // Real wait.
            synchronized (this) {
                wait(msRealMain);
            }
        } catch (InterruptedException e) {
        }
    }

    void pleaseRealWaitMainNotSynchronised(long msRealNotSyncMain) {
        try { // Real wait.
            wait(msRealNotSyncMain);
        } catch (InterruptedException e) {
        }
    }

    /**
     * As written it returns false, so onCreate stores XDAAcknowledge as false, shows the "not
     * available" toast, and the info page shows the "not allowed" text.
     */
    boolean isXposedModuleAllowedMain() {
        return(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated first: every findViewById in this method and in
        // updateMenuSelectionText depends on activity_main.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Global variables set here because after exit all are reset.
        menuSelection = 273; // 1, 16 and 256 by default
        speakerCycleValue = 20; // 2s default
        screenStrength = 1; // weak
        screenDown = 0; // 0 as per OS, 1 switch, 2 down, 3 toggle when in calls
        startedService = false;
        stopButton = false;
        rooted = false;
        strOS = null;
        theXposedBridgeFound = false;
        theXposedBridgePreviousStatus = false;
        monitorPS = false;
        accelerometerStart = false;
        shakeAmplitude = 40;
        shakeCount = 2;
        shakePeriod = 400;
        highAggressiveness = false; // as per os.
        numberOfMenuStrings = 0;
        infoHideDisplayed = false;
        theOSSetScreenDownMain = 15000;
        theXposedBridgeUse = false;
        toCancel = false;
        firstLog = false;
        notInitialMenuCall = false;
        loadTheStringsNotInitialRun = false;
        stringWait = false;
        moreHideButtonPressed = false;
        theHeightOfInfoHideToggleButton = 0;
        exitButtonPressed = false;
        backButtonPressed = false;
        currentOrientation = 0;
        orientationEventListenerStarted = false;
        doNotDoOrientation = false;

        // Explicit intent for SecondActivity, which InfoHideButtonPressed launches. It always
        // carries the latest rounded orientation as an int extra keyed by package name plus
        // ".Orientation", starting at 0 until the listener reports a value.
        theSecondActivityIntent = new Intent();
        theSecondActivityIntent.setClass(MainActivity.this, SecondActivity.class);
        theSecondActivityIntent.putExtra(getPackageName() + ".Orientation", 0);
        // Runs on sensor updates for as long as it is enabled. Start and Exit disable it; Stop
        // enables it again.
        theMainOrientationEventListener = new OrientationEventListener(MainActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int theStartOrientation) {
                // Orientation is tracked only while no service is running and tracking has not
                // been switched off. This leaves the extra frozen at its last value during a run.
                if (!startedService && !doNotDoOrientation) {
                    /* No need to know exactly what angle, rounds to portrait or one of its sides depending on where
                    the side is and does same for the opposite side of portrait. */
                    if ((theStartOrientation >= 45) && (theStartOrientation < 135)) {
                        currentOrientation = 1;
                    }
                    if ((theStartOrientation >= 135) && (theStartOrientation < 225)) {
                        currentOrientation = 2;
                    }
                    if ((theStartOrientation >= 225) && (theStartOrientation < 315)) {
                        currentOrientation = 3;
                    }
                    if ((theStartOrientation >= 315) || ((theStartOrientation >= 0) && (theStartOrientation < 45))) {
                        currentOrientation = 0;
                    }
                    // putExtra replaces the previous value under the same key, so the intent holds
                    // only the newest orientation.
                    theSecondActivityIntent.putExtra(theMainPackageName + ".Orientation", currentOrientation);
                }
            }
        };
        doNotDoOrientation = false;
        theMainOrientationEventListener.enable();
        orientationEventListenerStarted = true;

        // Shows the Up affordance in the action bar; onOptionsItemSelected handles
        // android.R.id.home by sending the task to the back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Sets the table's left and right margins to the scroll view's scroll bar size, so the
        // content gets the same inset on both sides.
        ScrollView theScrollView = (ScrollView) findViewById(R.id.theScrollViewScreen);
        int theScrollBarSize = theScrollView.getScrollBarSize();
        TableLayout theTableLayout = (TableLayout) this.findViewById(R.id.thetable);
        RelativeLayout.LayoutParams theParams = (RelativeLayout.LayoutParams) theTableLayout.getLayoutParams();
        theParams.setMargins(theScrollBarSize, 0, theScrollBarSize, 0);
        theTableLayout.setLayoutParams(theParams);

        Toast.makeText(getApplicationContext(), "WELCOME!", Toast.LENGTH_SHORT).show();

        // The third argument is the value used when the setting cannot be read, which makes the
        // stored OSScreen value 15000ms in that case.
        theOSSetScreenDownMain = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);

        theXposedBridgeFound = isXposedModuleAllowedMain();

        if (!theXposedBridgeFound) {
            Toast.makeText(getApplicationContext(),
                    "XDA XPOSED IS NOT AVAILABLE OR\nTHIS MODULE IS NOT SELECTED\nIN XPOSED INSTALLER.", Toast.LENGTH_LONG).show();
        }

        theMainPackageManager = this.getPackageManager();
        pleaseWaitMain(10);
        theMainPackageName = this.getPackageName();
        pleaseWaitMain(10);
        // Every editor change below is followed by commit, which writes the file synchronously
        // before the next step runs.
        theMainSharedPreference = getSharedPreferences("TheXposedCommunicationPreference", Context.MODE_WORLD_READABLE);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor = theMainSharedPreference.edit();
        pleaseWaitMain(10);

        // Publishes whether the module was found, which stays false for as long as
        // isXposedModuleAllowedMain returns false.
        theMainSharedPreferenceEditor.putBoolean("XDAAcknowledge", theXposedBridgeFound);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        // Each launch starts with AccelerometerStart false; only the services or later code can
        // raise it.
        theMainSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);


        // The old "Start" value must be read before the next put overwrites it, or the
        // previous-status line on the info page would always read "AS PER OS".
        theXposedBridgePreviousStatus = theMainSharedPreference.getBoolean("Start", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.putBoolean("Start", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        // Stores a fixed maximal proximity value of 100.0f at each launch.
        theMainSharedPreferenceEditor.putFloat("ProximitySensorMaximalValue", 100.0f);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        // Publishes the system screen-off timeout read earlier, in milliseconds.
        theMainSharedPreferenceEditor.putInt("OSScreen", theOSSetScreenDownMain);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        theMainPackageNameThenDirectory = theMainPackageName;
        // Looks up the app's own data directory. If the lookup throws, the path stays the bare
        // package name and the File built below is relative to the process working directory.
        try {
            theMainPackageInfo = theMainPackageManager.getPackageInfo(theMainPackageNameThenDirectory, 0);
            pleaseWaitMain(10);
            theMainPackageNameThenDirectory = theMainPackageInfo.applicationInfo.dataDir;
            pleaseWaitMain(10);
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Builds the path of the XML file that backs the "TheXposedCommunicationPreference"
        // preferences, so its permissions can be changed directly.
        theMainPackageNameThenDirectory = theMainPackageNameThenDirectory +
                "/shared_prefs/TheXposedCommunicationPreference.xml";

        theMainSharedPrefsFile = new File(theMainPackageNameThenDirectory);
        pleaseWaitMain(10);

        // setReadable(true, false) grants read access to everyone, not only the owner. A false
        // return, meaning the change did not apply, is reported with a toast.
        if (!theMainSharedPrefsFile.setReadable(true, false)) {
            Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(10);
        // setWritable(true, true) grants write access to the owner only. A false return is
        // reported with a toast.
        if (!theMainSharedPrefsFile.setWritable(true, true)) {
            Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(10);
        // Fills the summary line early. strOS is still null here, which does not matter because
        // the summary does not use it.
        updateMenuSelectionText();
        ((TextView) findViewById(R.id.textViewSelection)).setSelected(true);
        ((TextView) findViewById(R.id.textViewImportant)).setSelected(true);
        // Starts with all info rows, the online button and the more toggle gone (GONE, not
        // INVISIBLE), so they take no layout space until InfoHideButtonPressed shows them.
        View theView = findViewById(R.id.textViewOSStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowOSStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView1);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.textViewRootStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowRootStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView6);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.textViewXposedStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowXposedStatus);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView9);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.textViewXposedAcknowledge);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowXposedAcknowledge);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView7);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.textViewAllMenuSelections);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowViewAllMenuSelections);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView8);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.textViewImportantInformation);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.rowViewImportantInformation);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView22);
        theView.setVisibility(View.GONE);

        Button theButton = (Button) findViewById(R.id.onLineButton);
        theButton.setVisibility(View.GONE);
        theView = findViewById(R.id.rowViewOnLineButton);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView10);
        theView.setVisibility(View.GONE);

        ToggleButton theToggleButton = (ToggleButton) findViewById(R.id.morehidetogglebutton);
        theToggleButton.setVisibility(View.GONE);
        theView = findViewById(R.id.rowMoreHide);
        theView.setVisibility(View.GONE);
        theView = findViewById(R.id.lineView2);
        theView.setVisibility(View.GONE);

        // Also hides the more-info section (WebViews, signature and clear button), so both hidden
        // sections start collapsed.
        clearLowerViews();

        if (isRooted()) {
            rooted = true;
        } else {
            rooted = false;
        }

        // Builds the OS line shown on the info page. Release R and SDK string S give "OS : ANDROID
        // R, SDK S.". If the SDK string is null, the int SDK is used when positive, and "UNKNOWN
        // VERSION" otherwise.
        StringBuilder osInfoString = new StringBuilder();
        String osVersionRelease = android.os.Build.VERSION.RELEASE;
        int intSDKVersion = Build.VERSION.SDK_INT;
        String stringSDKVersion = android.os.Build.VERSION.SDK;

        if (osVersionRelease != null) {
            osInfoString.append("OS : ANDROID ").append(osVersionRelease).append(", SDK ");
        } else {
            osInfoString.append("OS : ANDROID ").append("UNKNOWN VERSION, SDK ");
        }

        if (stringSDKVersion != null) {
            osInfoString.append(stringSDKVersion).append(".");
        } else {
            if (intSDKVersion > 0) {
                String inttostringSDKVersion = Integer.toString(intSDKVersion);
                osInfoString.append(inttostringSDKVersion).append(".");
            } else {
                osInfoString.append("UNKNOWN VERSION").append(".");
            }
        }

        strOS = osInfoString.toString();
        // Runs again once all fields are set, so the summary line reflects the final start state.
        updateMenuSelectionText();
    }

    /**
     * Starts the proximity service at once with the current settings. It then checks the
     * accelerometer settings and starts the accelerometer service only if they survive the checks.
     * Toasts report the combinations that updateMenuSelectionText also flags as impossible;
     * several of them only warn and do not stop anything.
     */
    public void StartButtonPressed(View view) {
        startedService = true;
        stopButton = false;

        // Freezes orientation tracking while running. doNotDoOrientation is set before disable so
        // that a callback already in flight does not change the extra.
        if (orientationEventListenerStarted) {
            doNotDoOrientation = true;
            theMainOrientationEventListener.disable();
            orientationEventListenerStarted = false;
        }

        Toast.makeText(getApplicationContext(), "STARTED. WAIT.", Toast.LENGTH_SHORT).show();
        updateMenuSelectionText();
        // Triggers onPrepareOptionsMenu, which hides every item and returns false now that
        // startedService is true, so the menu cannot change settings during a run.
        invalidateOptionsMenu();
        Button theStartButtonProg;
        Button theStopButtonProg;
        Button theExitButtonProg;
        theStartButtonProg = (Button) findViewById(R.id.buttonStart);
        theStopButtonProg = (Button) findViewById(R.id.buttonStop);
        theExitButtonProg = (Button) findViewById(R.id.buttonExit);
        // Red marks the last pressed of Start, Stop and Exit; the other two get the dark grey.
        theStartButtonProg.setTextColor(Color.parseColor("#ff0000"));
        theStopButtonProg.setTextColor(Color.parseColor("#212121"));
        theExitButtonProg.setTextColor(Color.parseColor("#212121"));
        Intent theStartServiceIntent = new Intent(this, ProximitySensorService.class);
        Intent theStartServiceIntent2 = new Intent(this, AccelerometerSensorService.class);
        // Each extra key is the package name plus a dot and the field name. The services must read
        // the same keys.
        theStartServiceIntent.putExtra(theMainPackageName + ".menuSelection", menuSelection);
        theStartServiceIntent.putExtra(theMainPackageName + ".speakerCycleValue", speakerCycleValue);
        theStartServiceIntent.putExtra(theMainPackageName + ".screenStrength", screenStrength);
        theStartServiceIntent.putExtra(theMainPackageName + ".screenDown", screenDown);
        theStartServiceIntent.putExtra(theMainPackageName + ".monitorPS", monitorPS);
        // The proximity service is started before any of the checks below, so its extras carry
        // menuSelection and screenDown as they are, even when a combination is flagged later.
        startService(theStartServiceIntent);
        // Impossible Combination with the Accelerometer
        boolean theTempImpossibleCombination = false;
        // Enforces shakeCount * 100 <= shakePeriod. For example, a count of 5 needs 500ms, which
        // exceeds a period of 400, so both values fall back to 2 and 400. This check runs before
        // the accelerometer extras are filled, so the service receives the corrected values.
        if (accelerometerStart) {
            if ((shakeCount * 100) > shakePeriod) {
                shakeCount = 2;
                shakePeriod = 400;
                updateMenuSelectionText();
                Toast.makeText(getApplicationContext(), "Impossible Accelerometer Combination with Shake Period and Peak Count 100ms.\n" +
                        "ACCELEROMETER DEFAULTS USED INSTEAD.", Toast.LENGTH_LONG).show();
            }
        }
        // Monitoring, control the screen (0x20) and screen down slowly (0x80) all make the
        // accelerometer stay off for this run. The field itself is cleared, so the menu and
        // summary also show "as per OS" afterwards.
        if (accelerometerStart && (monitorPS || ((menuSelection & 0x20) == 0x20) || ((menuSelection & 0x80) == 0x80))) {
            accelerometerStart = false;
            updateMenuSelectionText();
            Toast.makeText(getApplicationContext(), "Impossible Combination with the Accelerometer and the Proximity Sensor.\n" +
                    "ACCELEROMETER WILL NOT BE STARTED.", Toast.LENGTH_LONG).show();
        }
        // The always-powered screen and any non-zero screenDown only produce warnings here; the
        // accelerometer still starts if accelerometerStart is true.
        if (accelerometerStart && ((menuSelection & 2) == 2)) {
            Toast.makeText(getApplicationContext(), "Impossible Combination with the Accelerometer and the Screen.", Toast.LENGTH_LONG).show();
        }
        if (accelerometerStart && (screenDown != 0)) {
            Toast.makeText(getApplicationContext(), "Impossible Combination with the Accelerometer and the Screen Down.", Toast.LENGTH_LONG).show();
        }
        // Extras are attached whether or not the service is started; they only matter when
        // startService below runs.
        theStartServiceIntent2.putExtra(theMainPackageName + ".accelerometerStart", accelerometerStart);
        theStartServiceIntent2.putExtra(theMainPackageName + ".shakeAmplitude", shakeAmplitude);
        theStartServiceIntent2.putExtra(theMainPackageName + ".shakePeriod", shakePeriod);
        theStartServiceIntent2.putExtra(theMainPackageName + ".shakeCount", shakeCount);
        theStartServiceIntent2.putExtra(theMainPackageName + ".highAggressiveness", highAggressiveness);
        theStartServiceIntent2.putExtra(theMainPackageName + ".theXposedBridgeUse", theXposedBridgeUse);
        if (accelerometerStart) {
            startService(theStartServiceIntent2);
        }
        TextView theTextView = (TextView) findViewById(R.id.textViewStatus);
        theTextView.setText(R.string.statustext1);
        // ScreenDown Impossible Combination
        if (!monitorPS && ((menuSelection & 0x20) != 0x20) && ((menuSelection & 0x80) != 0x80)) {
            if ((screenDown == 1) || (screenDown == 3)) {
                theTempImpossibleCombination = true;
            }
        }
        // Always powered screen with screen down slowly or with a screen down mode
        if (((menuSelection & 0x82) == 0x82) || (((menuSelection & 2) == 2) && (screenDown != 0))) {
            theTempImpossibleCombination = true;
        }
        boolean otherposibilities = false;
        // 0x220 is control the screen plus disallow, reported as "some possibilities". Adding
        // always powered gives 0x222, which is reported as impossible instead.
        if ((menuSelection & 0x220) == 0x220) {
            otherposibilities = true;
            // Control the screen with disallow and always powered screen.
            if ((menuSelection & 0x222) == 0x222) {
                otherposibilities = false;
                theTempImpossibleCombination = true;
            }
        }
        if (theTempImpossibleCombination) {
            Toast.makeText(getApplicationContext(), "Impossible Combination", Toast.LENGTH_SHORT).show();
        }
        if (otherposibilities) {
            Toast.makeText(getApplicationContext(), "Some Possibilities", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the Timer thread about 333ms after Stop. Clearing the flag releases any Stop press
     * spinning in StopButtonPressed, and the timer then cancels itself so it fires only once.
     */
    void clearStopButton() {
        stopButton = false;

        theSeconds.cancel();
        theSeconds.purge();
        theTask.cancel();
    }

    /**
     * Stops both services, resets the Start and AccelerometerStart preferences, reapplies the file
     * permissions and turns orientation tracking back on. It then arms a timer that clears
     * stopButton about 333ms later.
     */
    public void StopButtonPressed(View view) {
        // A Stop press that arrives while the previous one is still marked active waits here in
        // 100ms steps on the UI thread. The wait ends when the timer clears the flag.
        while (stopButton) {
            pleaseWaitMain(100);
        }
        // Set before invalidateOptionsMenu so that onPrepareOptionsMenu sees stopButton and skips
        // its "MENU ON" toast for this refresh.
        stopButton = true;
        Toast.makeText(getApplicationContext(), "STOPPED.", Toast.LENGTH_SHORT).show();
        // "MENU BACK ON" is shown only when a run was actually in progress.
        if (startedService) {
            Toast.makeText(getApplicationContext(), "MENU BACK ON", Toast.LENGTH_SHORT).show();
        }
        startedService = false;
        updateMenuSelectionText();
        invalidateOptionsMenu();
        Button theStartButtonProg;
        Button theStopButtonProg;
        Button theExitButtonProg;
        theStartButtonProg = (Button) findViewById(R.id.buttonStart);
        theStopButtonProg = (Button) findViewById(R.id.buttonStop);
        theExitButtonProg = (Button) findViewById(R.id.buttonExit);
        theStartButtonProg.setTextColor(Color.parseColor("#212121"));
        theStopButtonProg.setTextColor(Color.parseColor("#ff0000"));
        theExitButtonProg.setTextColor(Color.parseColor("#212121"));
        // The two intents only name the component for stopService; stopping a service that is not
        // running has no effect.
        Intent theStartServiceIntent = new Intent(this, ProximitySensorService.class);
        stopService(theStartServiceIntent);
        Intent theStartServiceIntent2 = new Intent(this, AccelerometerSensorService.class);
        stopService(theStartServiceIntent2);
        // Each write is committed separately, with pauses of 100ms, longer than the 10ms used in
        // onCreate and Exit.
        theMainSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
        pleaseWaitMain(100);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(100);

        theMainSharedPreferenceEditor.putBoolean("Start", false);
        pleaseWaitMain(100);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(100);

        if (!theMainSharedPrefsFile.setReadable(true, false)) {
            Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(100);
        if (!theMainSharedPrefsFile.setWritable(true, true)) {
            Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(100);

        TextView theTextView = (TextView) findViewById(R.id.textViewStatus);
        theTextView.setText(R.string.statustext2);

        // Re-enables tracking only if Start had disabled it, so repeated Stop presses do not
        // enable the listener twice.
        if (!orientationEventListenerStarted) {
            theMainOrientationEventListener.enable();
            orientationEventListenerStarted = true;
            doNotDoOrientation  = false;
        }

        // Clears the stop flag shortly after.
        theTask = new theSecondsTask();
        theSeconds = new Timer();
        theSeconds.schedule(theTask, 333, 333);
    }

    /**
     * Ends everything: it disables orientation tracking, stops both services, writes Start,
     * AccelerometerStart and XDAAcknowledge as false, resets the fields, and finishes every
     * activity in the task. exitButtonPressed is set first and is not reset below, which lets
     * onDestroy see that this path already ran.
     */
    public void ExitButtonPressed(View view) {
        exitButtonPressed = true;
        if (orientationEventListenerStarted) {
            doNotDoOrientation = true;
            theMainOrientationEventListener.disable();
            orientationEventListenerStarted = false;
        }
        startedService = false;
        stopButton = false;
        TextView theTextView = (TextView) findViewById(R.id.textViewStatus);
        theTextView.setText(R.string.statustext3);
        Toast.makeText(getApplicationContext(), "STOPPED. EXIT.", Toast.LENGTH_SHORT).show();
        updateMenuSelectionText();
        Button theStartButtonProg;
        Button theStopButtonProg;
        Button theExitButtonProg;
        theStartButtonProg = (Button) findViewById(R.id.buttonStart);
        theStopButtonProg = (Button) findViewById(R.id.buttonStop);
        theExitButtonProg = (Button) findViewById(R.id.buttonExit);
        theStartButtonProg.setTextColor(Color.parseColor("#212121"));
        theStopButtonProg.setTextColor(Color.parseColor("#212121"));
        theExitButtonProg.setTextColor(Color.parseColor("#ff0000"));
        Intent theStartServiceIntent = new Intent(this, ProximitySensorService.class);
        stopService(theStartServiceIntent);
        Intent theStartServiceIntent2 = new Intent(this, AccelerometerSensorService.class);
        stopService(theStartServiceIntent2);
        theMainSharedPreferenceEditor.putBoolean("AccelerometerStart", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        theMainSharedPreferenceEditor.putBoolean("Start", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);

        // Only Exit clears XDAAcknowledge; Stop leaves it as onCreate wrote it.
        theMainSharedPreferenceEditor.putBoolean("XDAAcknowledge", false);
        pleaseWaitMain(10);
        theMainSharedPreferenceEditor.commit();
        pleaseWaitMain(10);
        if (!theMainSharedPrefsFile.setReadable(true, false)) {
            Toast.makeText(getApplicationContext(), "Cannot set file read higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(10);
        if (!theMainSharedPrefsFile.setWritable(true, true)) {
            Toast.makeText(getApplicationContext(), "Cannot set file write higher priority.", Toast.LENGTH_LONG).show();
        }
        pleaseWaitMain(10);

        // Set all to initial values and flags for possible last use will be reset here.
        menuSelection = 273; // 1, 16 and 256 by default
        speakerCycleValue = 20; // 2s default
        screenStrength = 1; // weak
        screenDown = 0; // 0 as per OS, 1 switch, 2 down, 3 toggle when in calls
        startedService = false;
        rooted = false;
        strOS = null;
        theXposedBridgeFound = false;
        theXposedBridgePreviousStatus = false;
        monitorPS = false;
        accelerometerStart = false;
        shakeAmplitude = 40;
        shakeCount = 2;
        shakePeriod = 400;
        highAggressiveness = false; // as per os.
        numberOfMenuStrings = 0;
        infoHideDisplayed = false;
        theOSSetScreenDownMain = 15000;
        theXposedBridgeUse = false;
        toCancel = false;
        firstLog = false;
        stopButton = false;
        notInitialMenuCall = false;
        loadTheStringsNotInitialRun = false;
        stringWait = false;
        moreHideButtonPressed = false;
        theHeightOfInfoHideToggleButton = 0;
        currentOrientation = 0;
        orientationEventListenerStarted = false;
        doNotDoOrientation  = false;

        // finishAffinity closes this activity and the others below it in the task, such as
        // SecondActivity when it is open. The extra finish covers this activity itself.
        finishAffinity();
        finish();
    }

    /**
     * Called from the info-hide Timer thread; all view work is posted to the UI thread. It scrolls
     * so that view line30 sits where line0 would, then cancels its own timer so it runs once.
     */
    void scrollForInfoHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScrollView theSV = (ScrollView) findViewById(R.id.theScrollViewScreen);
                int theScreenLocationThrough[] = {0, 0};
                findViewById(R.id.line0).getLocationOnScreen(theScreenLocationThrough);
                int theScreenLocationAbsolute0 = theScreenLocationThrough[1];
                int theScreenLocationToT[] = {0, 0};
                findViewById(R.id.line30).getLocationOnScreen(theScreenLocationToT);
                int theScreenLocationAbsolute30 = theScreenLocationToT[1];

                // Subtracting the two on-screen y positions gives line30's offset from line0, and
                // that offset does not change with the current scroll. Passing it to scrollTo
                // therefore brings line30 to the top, provided line0 is at the top of the content.
                theSV.scrollTo(0, theScreenLocationAbsolute30 - theScreenLocationAbsolute0);
                // Cancelling here keeps the task from running again; its period of Long.MAX_VALUE
                // already makes a second run unreachable in practice.
                theSecondsForInfoHide.cancel();
                theSecondsForInfoHide.purge();
                theTaskForInfoHide.cancel();
            }
        });
    }

    /**
     * Shows the info rows and fills them when the toggle is checked; clears, hides and collapses
     * them when it is unchecked. On the first path it may open SecondActivity and arms a one-shot
     * scroll 333ms later.
     */
    public void InfoHideButtonPressed(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        ToggleButton theToggleButtonProg;
        theToggleButtonProg = (ToggleButton) findViewById(R.id.infohidetogglebutton);
        View theView;
        // Refreshes the summary before infoHideDisplayed changes. The list view is rewritten again
        // further down once the flag is true.
        updateMenuSelectionText();

        if (on) {
            infoHideDisplayed = true;
            theView = findViewById(R.id.textViewOSStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowOSStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView1);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.textViewRootStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowRootStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView6);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.textViewXposedStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowXposedStatus);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView9);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.textViewXposedAcknowledge);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowXposedAcknowledge);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView7);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.textViewAllMenuSelections);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowViewAllMenuSelections);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView8);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.textViewImportantInformation);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowViewImportantInformation);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView22);
            theView.setVisibility(View.VISIBLE);

            Button theButton = (Button) findViewById(R.id.onLineButton);
            theButton.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowViewOnLineButton);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView10);
            theView.setVisibility(View.VISIBLE);

            ToggleButton theToggleButton = (ToggleButton) findViewById(R.id.morehidetogglebutton);
            theToggleButton.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.rowMoreHide);
            theView.setVisibility(View.VISIBLE);
            theView = findViewById(R.id.lineView2);
            theView.setVisibility(View.VISIBLE);

            // Each row gets its own translucent background; the hide path below puts them all back
            // to the same grey.
            theToggleButtonProg.setTextColor(Color.parseColor("#ff0000"));
            theView = findViewById(R.id.rowOSStatus);
            theView.setBackgroundColor(Color.parseColor("#80fce4ec"));
            TextView text4 = (TextView) findViewById(R.id.textViewOSStatus);
            text4.setText(strOS);
            theView = findViewById(R.id.rowRootStatus);
            theView.setBackgroundColor(Color.parseColor("#80e0f7fa"));
            if (rooted) {
                text4 = (TextView) findViewById(R.id.textViewRootStatus);
                text4.setText(R.string.rootText1);
            } else {
                text4 = (TextView) findViewById(R.id.textViewRootStatus);
                text4.setText(R.string.rootText2);
            }
            theView = findViewById(R.id.rowXposedStatus);
            theView.setBackgroundColor(Color.parseColor("#80ffffff"));
            // Shows the "Start" preference value captured in onCreate, not the current one.
            if (theXposedBridgePreviousStatus) {
                text4 = (TextView) findViewById(R.id.textViewXposedStatus);
                text4.setText("PREVIOUS STATUS OF XDA XPOSED ONLY :\nDISALLOW PROXIMITY SENSOR");
            } else {
                text4 = (TextView) findViewById(R.id.textViewXposedStatus);
                text4.setText("PREVIOUS STATUS OF XDA XPOSED ONLY :\nAS PER OS");
            }
            theView = findViewById(R.id.rowXposedAcknowledge);
            theView.setBackgroundColor(Color.parseColor("#80ffffff"));
            if (theXposedBridgeFound) {
                text4 = (TextView) findViewById(R.id.textViewXposedAcknowledge);
                text4.setText("XDA XPOSED MODULE : ALLOWED");
            } else {
                text4 = (TextView) findViewById(R.id.textViewXposedAcknowledge);
                text4.setText("XDA XPOSED MODULE : NOT ALLOWED OR\nNOT SELECTED IN XPOSED INSTALLER OR\nXDA XPOSED NOT AVAILABLE");
            }
            theView = findViewById(R.id.rowViewAllMenuSelections);
            theView.setBackgroundColor(Color.parseColor("#80fffde7"));
            // Needed here because infoHideDisplayed was just set to true; only now does
            // updateMenuSelectionText write the numbered list into textViewAllMenuSelections.
            updateMenuSelectionText();
            text4 = (TextView) findViewById(R.id.textViewImportantInformation);
            // Splits the resource text at ":" and keeps the first two parts, trimming the second.
            // The resource must contain at least one colon or the index 1 access fails, and any
            // text after a second colon is not shown.
            String[] separated = getString(R.string.importanttext).split(":");
            separated[1] = separated[1].trim();
            text4.setText(separated[0] + ":\n\nIN ORDER TO DISPLAY THIS IMPORTANT INFORMATION WHEN HIDDEN, "
                    + separated[1] + "\n\nNOW, CLICK MORE FOR MORE INFORMATION. THEN, ZOOM, SCROLL AND READ OR CLICK ONLINE TO GET THE INFORMATION ONLINE.");

            // SecondActivity opens only while no service runs. It receives the intent with the
            // most recent orientation extra.
            if (!startedService) {
                startActivity(theSecondActivityIntent);
            }

            // Fires once, about 333ms later, after the newly visible rows have been laid out, so
            // the scroll in scrollForInfoHide uses real positions.
            theTaskForInfoHide = new theSecondsTaskForInfoHide();
            theSecondsForInfoHide = new Timer();
            theSecondsForInfoHide.schedule(theTaskForInfoHide, 333, Long.MAX_VALUE);
        } else {
            // Texts are emptied before the rows are hidden, so an old value does not flash the
            // next time the rows are shown.
            infoHideDisplayed = false;
            theToggleButtonProg.setTextColor(Color.parseColor("#212121"));

            theView = findViewById(R.id.rowOSStatus);
            theView.setBackgroundColor(Color.parseColor("#80eeeeee"));
            TextView text4 = (TextView) findViewById(R.id.textViewOSStatus);
            text4.setText("");

            theView = findViewById(R.id.rowRootStatus);
            theView.setBackgroundColor(Color.parseColor("#80eeeeee"));
            text4 = (TextView) findViewById(R.id.textViewRootStatus);
            text4.setText("");

            theView = findViewById(R.id.rowXposedStatus);
            theView.setBackgroundColor(Color.parseColor("#80eeeeee"));
            text4 = (TextView) findViewById(R.id.textViewXposedStatus);
            text4.setText("");

            theView = findViewById(R.id.rowXposedAcknowledge);
            theView.setBackgroundColor(Color.parseColor("#80eeeeee"));
            text4 = (TextView) findViewById(R.id.textViewXposedAcknowledge);
            text4.setText("");

            theView = findViewById(R.id.rowViewAllMenuSelections);
            theView.setBackgroundColor(Color.parseColor("#80eeeeee"));
            text4 = (TextView) findViewById(R.id.textViewAllMenuSelections);
            text4.setText("");

            text4 = (TextView) findViewById(R.id.textViewImportantInformation);
            text4.setText("");

            theView = findViewById(R.id.textViewOSStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowOSStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView1);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.textViewRootStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowRootStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView6);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.textViewXposedStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowXposedStatus);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView9);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.textViewXposedAcknowledge);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowXposedAcknowledge);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView7);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.textViewAllMenuSelections);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowViewAllMenuSelections);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView8);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.textViewImportantInformation);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowViewImportantInformation);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView22);
            theView.setVisibility(View.GONE);

            Button theButton = (Button) findViewById(R.id.onLineButton);
            theButton.setVisibility(View.GONE);
            theView = findViewById(R.id.rowViewOnLineButton);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView10);
            theView.setVisibility(View.GONE);

            ToggleButton theToggleButtonView = (ToggleButton) findViewById(R.id.morehidetogglebutton);
            theToggleButtonView.setVisibility(View.GONE);
            theView = findViewById(R.id.rowMoreHide);
            theView.setVisibility(View.GONE);
            theView = findViewById(R.id.lineView2);
            theView.setVisibility(View.GONE);

            // Collapsing the info section also unchecks the more toggle and hides the more-info
            // views, since those are only reachable through it.
            ToggleButton moreHideToggleButton;
            moreHideToggleButton = (ToggleButton) findViewById(R.id.morehidetogglebutton);
            moreHideToggleButton.setChecked(false);
            moreHideToggleButton.setTextColor(Color.parseColor("#212121"));
            clearLowerViews();
        }
    }

    /**
     * Opens a fixed instructions page through an ACTION_VIEW intent, which the system hands to
     * whatever app handles web links.
     */
    public void OnLineButtonPressed(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example/Instructions.html"));
        startActivity(browserIntent);
    }

    /**
     * Checking the toggle hides itself, the clear button and the info toggle, then starts the
     * AsyncTask that loads and reveals the more-info pages. Unchecking only recolours it and
     * collapses those pages. moreHideButtonPressed keeps a second load from starting while one is
     * under way.
     */
    public void MoreHideButtonPressed(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            ((ToggleButton) view).setVisibility(View.GONE);
            findViewById(R.id.lineView2).setVisibility(View.GONE);

            Button theButton = (Button) findViewById(R.id.buttonClear);
            theButton.setVisibility(View.GONE);
            ToggleButton theToggleButton2;
            theToggleButton2 = (ToggleButton) findViewById(R.id.infohidetogglebutton);
            // The height is read while the info toggle is still visible, because a GONE view is
            // not laid out again. doInBackground adds this height to its scroll target.
            theHeightOfInfoHideToggleButton = theToggleButton2.getHeight();
            theToggleButton2.setVisibility(View.GONE);
        }
        // While a load is running, any press is turned back into a checked state, so the button
        // cannot be switched off halfway through.
        if (moreHideButtonPressed) {
            ((ToggleButton) view).setChecked(true);
            ((ToggleButton) view).setTextColor(Color.parseColor("#ff0000"));
        } else {
            if (on) moreHideButtonPressed = true;
            if (on) {
                // Locks the current orientation for the length of the load, so a rotation cannot
                // recreate the views mid-way. doInBackground switches back to full sensor
                // orientation when done.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Only for more.
                mTask = new progressDialogAsyncTask();
                mTask.execute();
                TextView thePreText;
                thePreText = (TextView) findViewById(R.id.textViewStatus);
                String theNewPreText = thePreText.getText().toString();
                thePreText.setText("STATUS : MORE INFO.");
                Toast.makeText(getApplicationContext(), "WAIT. THEN, ZOOM, SCROLL AND READ.", Toast.LENGTH_SHORT).show();
                thePreText.setText(theNewPreText);

                ((ToggleButton) view).setTextColor(Color.parseColor("#ff0000"));
            } else {
                ((ToggleButton) view).setTextColor(Color.parseColor("#212121"));
                clearLowerViews();
            }
        }
    }

    /**
     * Click handler for the clear button. It unchecks and recolours the more toggle, then hides
     * the more-info views.
     */
    public void clearLowerViewsAfterButtonClear(View view) {
        ToggleButton moreHideToggleButton;
        moreHideToggleButton = (ToggleButton) findViewById(R.id.morehidetogglebutton);
        moreHideToggleButton.setChecked(false);
        moreHideToggleButton.setTextColor(Color.parseColor("#212121"));
        clearLowerViews();
    }

    /**
     * Hides the three WebViews, their rows and separators, the signature image and the clear
     * button. It is the counterpart of the reveal done in loadTheStrings.
     */
    void clearLowerViews() {
        WebView theTextView = (WebView) findViewById(R.id.textViewInstructions);
        theTextView.setVisibility(View.GONE);
        theTextView = (WebView) findViewById(R.id.textViewWarning);
        theTextView.setVisibility(View.GONE);
        theTextView = (WebView) findViewById(R.id.textViewContact);
        theTextView.setVisibility(View.GONE);
        View theView1 = findViewById(R.id.rowViewInstructions);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.lineView3);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.rowViewWarning);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.lineView4);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.rowViewContact);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.lineView5);
        theView1.setVisibility(View.GONE);

        ImageView theImageView = (ImageView) findViewById(R.id.signature);
        theImageView.setVisibility(View.GONE);
        theView1 = findViewById(R.id.rowViewSignature);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.lineView20);
        theView1.setVisibility(View.GONE);

        Button theButton = (Button) findViewById(R.id.buttonClear);
        theButton.setVisibility(View.GONE);
        theView1 = findViewById(R.id.rowViewClearButton);
        theView1.setVisibility(View.GONE);
        theView1 = findViewById(R.id.lineView21);
        theView1.setVisibility(View.GONE);
    }

    /**
     * Shared between the AsyncTask's background loop, onProgressUpdate and the final UI runnable.
     * toCancel ends the loop, and firstLog limits progress logging to once per run.
     */
    boolean toCancel;
    boolean firstLog;
    ProgressDialog dialog;
    progressDialogAsyncTask mTask;

    /**
     * Runs the more-info sequence. onPreExecute shows a dialog that cannot be dismissed by the
     * user and schedules loadTheStrings on a Timer. doInBackground waits for stringWait, then
     * posts the final scroll and cleanup to the UI thread and spins until that runnable cancels
     * the task.
     */
    private class progressDialogAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Flags are reset at the start of each run, since the same fields serve every run.
            toCancel = false;
            firstLog = false;
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setTitle("WAIT.");
            dialog.setMessage("Wait. Then, zoom, scroll and read.");
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until the cleanup runnable dismisses it.
            dialog.setCancelable(false);
            dialog.show();

            // loadTheStrings runs about one second after the dialog appears. The Long.MAX_VALUE
            // period makes this a single run, and loadTheStrings cancels the timer itself.
            theTaskForStrings = new theSecondsTaskForStrings();
            theSecondsForStrings = new Timer();
            theSecondsForStrings.schedule(theTaskForStrings, 1000, Long.MAX_VALUE);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            toCancel = false;
            if (!firstLog) {
                firstLog = true;
                Log.w("Progress Dialog : ", "Wait");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            toCancel = false;
            this.publishProgress();
            Log.w("Progress Dialog : ", "Wait");
            while (!stringWait) pleaseWaitMain(100);
            stringWait = false;
            // Gives the WebViews another second to render before their final positions are
            // measured for the scroll.
            pleaseWaitMain(1000);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogAsyncTask.this.publishProgress();
                    ScrollView theSV = (ScrollView) findViewById(R.id.theScrollViewScreen);
                    int theScreenLocationThrough[] = {0, 0};
                    findViewById(R.id.line0).getLocationOnScreen(theScreenLocationThrough);
                    int theScreenLocationAbsolute0 = theScreenLocationThrough[1];
                    int theScreenLocationToT[] = {0, 0};
                    // The scroll target is lineView10's offset from line0 plus the recorded height
                    // of the hidden info toggle. For example, an offset of 900px and a 120px
                    // toggle scroll to 1020px, since that button becomes visible again just below.
                    findViewById(R.id.lineView10).getLocationOnScreen(theScreenLocationToT);
                    int theScreenLocationAbsolute30 = theScreenLocationToT[1];
                    // Adds the height of the hidden info toggle button to the scroll.
                    theSV.scrollTo(0, theScreenLocationAbsolute30 - theScreenLocationAbsolute0 + theHeightOfInfoHideToggleButton);
                    Button hereButton;
                    hereButton = (Button) findViewById(R.id.buttonClear);
                    hereButton.setVisibility(View.VISIBLE);
                    ToggleButton theToggleButtonProgram;
                    theToggleButtonProgram = (ToggleButton) findViewById(R.id.infohidetogglebutton);
                    theToggleButtonProgram.setVisibility(View.VISIBLE);
                    theToggleButtonProgram = (ToggleButton) findViewById(R.id.morehidetogglebutton);
                    theToggleButtonProgram.setVisibility(View.VISIBLE);
                    View hereView = findViewById(R.id.lineView2);
                    hereView.setVisibility(View.VISIBLE);
                    // These resets let the next press of more run the whole sequence again,
                    // including loadTheStrings' one-time guard.
                    stringWait = false;
                    loadTheStringsNotInitialRun = false;
                    moreHideButtonPressed = false;

                    // Releases the orientation lock set in MoreHideButtonPressed.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                    // Dismissing and cancelling from the UI thread ends the spin loop below.
                    // cancel(true) also means onPostExecute is not called, and it is empty in any
                    // case.
                    dialog.dismiss();
                    toCancel = true;
                    mTask.cancel(true);
                }
            });
            // Keeps the task alive and publishing every 10ms until the cleanup runnable cancels
            // it, so the task does not finish before the UI work it posted has run.
            do {
                this.publishProgress();
                pleaseWaitMain(10);
            } while(!this.isCancelled() && !toCancel);
            // The flags are left cleared for the next run.
            toCancel = false;
            firstLog = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    Timer theSecondsForInfoHide;
    theSecondsTaskForInfoHide theTaskForInfoHide;

    /**
     * Timer task for the one-shot scroll armed in InfoHideButtonPressed. It runs on the Timer
     * thread, and scrollForInfoHide posts the view work to the UI thread.
     */
    class theSecondsTaskForInfoHide extends TimerTask {
        public void run() {
            scrollForInfoHide();
        }
    }

    Timer theSecondsForStrings;
    theSecondsTaskForStrings theTaskForStrings;
    /**
     * Set on the first loadTheStrings call of a run and cleared by the AsyncTask's cleanup
     * runnable, so each more press loads the pages only once.
     */
    boolean loadTheStringsNotInitialRun;
    /**
     * Handshake flag: the UI runnable in loadTheStrings sets it, and doInBackground waits for it
     * and clears it.
     */
    boolean stringWait;
    boolean moreHideButtonPressed;
    /**
     * Pixel height of the info toggle, taken just before it is hidden. It is 0 until more is first
     * pressed.
     */
    int theHeightOfInfoHideToggleButton;
    Intent theSecondActivityIntent;
    boolean exitButtonPressed;
    boolean backButtonPressed;
    OrientationEventListener theMainOrientationEventListener;
    boolean orientationEventListenerStarted;
    int currentOrientation;
    boolean doNotDoOrientation;

    /**
     * Timer task armed in onPreExecute. It calls loadTheStrings on the Timer thread.
     */
    class theSecondsTaskForStrings extends TimerTask {
        public void run() {
            loadTheStrings();
        }
    }

    /**
     * Reveals the more-info section and loads the three HTML pages from string resources into
     * their WebViews on the UI thread. It then signals stringWait and cancels the timer that
     * called it.
     */
    void loadTheStrings() {
        // The flag is set before the runnable is posted, so a second timer run that arrives before
        // the UI thread catches up still finds it set and does nothing.
        if (!loadTheStringsNotInitialRun) {
            loadTheStringsNotInitialRun = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView theStringView;
                    theStringView = (WebView) findViewById(R.id.textViewInstructions);
                    WebView theStringView4;
                    theStringView4 = (WebView) findViewById(R.id.textViewWarning);
                    WebView theStringView5;
                    theStringView5 = (WebView) findViewById(R.id.textViewContact);
                    theStringView.setVisibility(View.VISIBLE);
                    theStringView4.setVisibility(View.VISIBLE);
                    theStringView5.setVisibility(View.VISIBLE);

                    View thePreView = findViewById(R.id.rowViewInstructions);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.lineView3);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.rowViewWarning);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.lineView4);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.rowViewContact);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.lineView5);
                    thePreView.setVisibility(View.VISIBLE);

                    ImageView theImagePreView;
                    theImagePreView = (ImageView) findViewById(R.id.signature);
                    theImagePreView.setVisibility(View.VISIBLE);

                    thePreView = findViewById(R.id.rowViewSignature);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.lineView20);
                    thePreView.setVisibility(View.VISIBLE);

                    Button theButtonPreView;
                    theButtonPreView = (Button) findViewById(R.id.buttonClear);
                    theButtonPreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.rowViewClearButton);
                    thePreView.setVisibility(View.VISIBLE);
                    thePreView = findViewById(R.id.lineView21);
                    thePreView.setVisibility(View.VISIBLE);

                    // Pinch zoom works without on-screen zoom buttons. Initial scale 0 leaves the
                    // starting zoom to WebView's default, and background colour 0 is fully
                    // transparent.
                    theStringView.getSettings().setDisplayZoomControls(false);
                    theStringView.getSettings().setBuiltInZoomControls(true);
                    theStringView.getSettings().setSupportZoom(true);
                    theStringView.setInitialScale(0);
                    theStringView.getSettings().setJavaScriptEnabled(true);
                    theStringView.setBackgroundColor(0);
                    // Base URL and history URL are both empty strings, so the page is not tied to
                    // a web origin and has no history entry.
                    theStringView.loadDataWithBaseURL("", getString(R.string.instructionstext), "text/html", "UTF-8", "");

                    theStringView4.getSettings().setDisplayZoomControls(false);
                    theStringView4.getSettings().setBuiltInZoomControls(true);
                    theStringView4.getSettings().setSupportZoom(true);
                    theStringView4.setInitialScale(0);
                    theStringView4.getSettings().setJavaScriptEnabled(true);
                    theStringView4.setBackgroundColor(0);
                    theStringView4.loadDataWithBaseURL("", getString(R.string.warningtext), "text/html", "UTF-8", "");

                    // Only the contact page gets the custom client, so only its links are
                    // intercepted.
                    theStringView5.setWebViewClient(new theWebViewClient());
                    theStringView5.getSettings().setDisplayZoomControls(false);
                    theStringView5.getSettings().setBuiltInZoomControls(true);
                    theStringView5.getSettings().setSupportZoom(true);
                    theStringView5.setInitialScale(0);
                    theStringView5.getSettings().setJavaScriptEnabled(true);
                    theStringView5.setBackgroundColor(0);
                    theStringView5.loadDataWithBaseURL("", getString(R.string.contacttext), "text/html", "UTF-8", "");

                    // Set last, after all three loads have been started, because doInBackground
                    // proceeds as soon as it sees this flag.
                    stringWait = true;

                    theSecondsForStrings.cancel();
                    theSecondsForStrings.purge();
                    theTaskForStrings.cancel();
                }
            });
        }
    }

    /**
     * Does not call super, so Back runs the Exit path, which finishes the task, instead of the
     * default behaviour. The flag is set first so that onDestroy does not run Exit a second time.
     * The one-second pauses run on the UI thread.
     */
    @Override
    public void onBackPressed() {
        backButtonPressed = true;
        pleaseWaitMain(1000);
        ExitButtonPressed(findViewById(R.id.buttonExit));
        pleaseWaitMain(1000);
    }

    @Override
    public void onDestroy() {
        // If the activity is destroyed without Back or Exit, for example by the system, the Exit
        // path still runs to stop the services and reset the preferences.
        if ((!backButtonPressed) && (!exitButtonPressed)) {
            ExitButtonPressed(findViewById(R.id.buttonExit));
            pleaseWaitMain(1000);
        } else {
            pleaseWaitMain(1000);
        }
        super.onDestroy();
    }

    /**
     * Intercepts every link clicked in the contact WebView. It returns true in every case, so the
     * WebView never navigates itself.
     */
    private class theWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean dropIt = true;
            // Only these three exact link strings are opened outside the app, through an
            // ACTION_VIEW intent. Any other link only reloads the contact page.
            if (url.equals("http://www.app-maker.example/") ||
                    url.equals("mailto:contact@app-maker.example") ||
                    url.equals("http://paypal.me/ExampleMaker/")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(browserIntent);
                view.loadDataWithBaseURL("", getString(R.string.contacttext), "text/html", "UTF-8", "");
                super.shouldOverrideUrlLoading(view, url); // The link opens outside; the view keeps the contact text.
            } else {
                view.loadDataWithBaseURL("", getString(R.string.contacttext), "text/html", "UTF-8", "");
            }
            return dropIt;
        }
    }

    /**
     * Timer task armed by StopButtonPressed. It calls clearStopButton on the Timer thread.
     */
    class theSecondsTask extends TimerTask {
        public void run() {
            clearStopButton();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Refreshes the summary line whenever the menu is first created.
        updateMenuSelectionText();
        return true;
    }

    /**
     * Each choice item flips its own check mark, writes one field or menuSelection group, and
     * refreshes the summary. Items named S1 to S13, E1 to E13, the submenu headers and
     * menuDisplay/menuExited only show a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Moves the whole task to the background without stopping anything; the toast reminds
            // the user that the services keep running.
            case (android.R.id.home): // Home button.
                String backHomeDisplayString = "The application Proximity Sensor continues to work.\n\n";
                if (startedService) {
                    backHomeDisplayString += "Press Stop to stop the application or Exit or Back to stop and exit the application.";
                } else {
                    backHomeDisplayString += "Press Exit or Back to exit the application.";
                }
                Toast.makeText(getApplicationContext(), backHomeDisplayString, Toast.LENGTH_LONG).show();
                updateMenuSelectionText();
                moveTaskToBack(true);
                break;
            case (R.id.menuDisplay):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen):
                Toast.makeText(getApplicationContext(), "Screen", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S1):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_os):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Mask 0xFF0 keeps bits 4 to 11 and clears the screen group. From 273 (0x111),
                // choosing this item gives 0x110 | 1, which is 273 again.
                menuSelection &= 0x00000FF0; // clears bits 0 to 3
                menuSelection |= 1; // bit 0 state
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_always):
                Toast.makeText(getApplicationContext(), "Always Powered", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Same group clear as above. From 273, choosing always powered gives 0x110 | 2 =
                // 274.
                menuSelection &= 0x00000FF0; // clears bits 0 to 3
                menuSelection |= 2; // bit 1 state
                updateMenuSelectionText();
                break;
            case (R.id.E1):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_strength):
                Toast.makeText(getApplicationContext(), "Screen Strength", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S2):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_strength_np):
                Toast.makeText(getApplicationContext(), "Processor Not Affected", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // screenStrength is a plain number from 0 to 3; each item sets exactly one value.
                screenStrength = 0;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_strength_weak):
                Toast.makeText(getApplicationContext(), "Weak", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenStrength = 1;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_strength_medium):
                Toast.makeText(getApplicationContext(), "Medium", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenStrength = 2;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_strength_strong):
                Toast.makeText(getApplicationContext(), "Strong", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenStrength = 3;
                updateMenuSelectionText();
                break;
            case (R.id.E2):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_down):
                Toast.makeText(getApplicationContext(), "Screen Down", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S3):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_down_no):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // screenDown codes: 0 as per OS, 1 switch, 2 down, 3 toggle. The toggle item sets
                // 3 although it appears before the switch item.
                screenDown = 0;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_down_toggle):
                Toast.makeText(getApplicationContext(), "Screen Toggle When in Calls", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenDown = 3;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_down_switch):
                Toast.makeText(getApplicationContext(), "Screen Switch When in Calls", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenDown = 1;
                updateMenuSelectionText();
                break;
            case (R.id.menu_screen_down_yes):
                Toast.makeText(getApplicationContext(), "Screen Down When in Calls", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                screenDown = 2;
                updateMenuSelectionText();
                break;
            case (R.id.E3):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_accelerometer):
                Toast.makeText(getApplicationContext(), "Accelerometer", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S4):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_accelerometer_os):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Only Start reads accelerometerStart, and it may force the value back to false.
                accelerometerStart = false;
                updateMenuSelectionText();
                break;
            case (R.id.menu_accelerometer_shake):
                Toast.makeText(getApplicationContext(), "Shake", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                accelerometerStart = true;
                updateMenuSelectionText();
                break;
            case (R.id.E4):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude):
                Toast.makeText(getApplicationContext(), "Shake Amplitude", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S5):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_10):
                Toast.makeText(getApplicationContext(), "10", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Amplitudes are fixed menu values from 10 to 400; updateMenuSelectionText prints
                // only these exact values.
                shakeAmplitude = 10;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_20):
                Toast.makeText(getApplicationContext(), "20", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 20;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_30):
                Toast.makeText(getApplicationContext(), "30", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 30;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_40):
                Toast.makeText(getApplicationContext(), "40", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 40;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_50):
                Toast.makeText(getApplicationContext(), "50", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 50;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_60):
                Toast.makeText(getApplicationContext(), "60", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 60;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_70):
                Toast.makeText(getApplicationContext(), "70", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 70;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_80):
                Toast.makeText(getApplicationContext(), "80", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 80;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_90):
                Toast.makeText(getApplicationContext(), "90", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 90;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_100):
                Toast.makeText(getApplicationContext(), "100", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 100;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_150):
                Toast.makeText(getApplicationContext(), "150", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 150;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_200):
                Toast.makeText(getApplicationContext(), "200", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 200;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_250):
                Toast.makeText(getApplicationContext(), "250", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 250;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_300):
                Toast.makeText(getApplicationContext(), "300", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 300;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_350):
                Toast.makeText(getApplicationContext(), "350", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 350;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_amplitude_400):
                Toast.makeText(getApplicationContext(), "400", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeAmplitude = 400;
                updateMenuSelectionText();
                break;
            case (R.id.E5):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period):
                Toast.makeText(getApplicationContext(), "Shake Period", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S6):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_100):
                Toast.makeText(getApplicationContext(), "100ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // The shake period is in milliseconds. Start checks it against shakeCount * 100,
                // so a short period with a high count is reset to 2 and 400 at Start.
                shakePeriod = 100;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_200):
                Toast.makeText(getApplicationContext(), "200ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 200;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_300):
                Toast.makeText(getApplicationContext(), "300ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 300;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_400):
                Toast.makeText(getApplicationContext(), "400ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 400;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_500):
                Toast.makeText(getApplicationContext(), "500ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 500;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_600):
                Toast.makeText(getApplicationContext(), "600ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 600;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_700):
                Toast.makeText(getApplicationContext(), "700ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 700;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_800):
                Toast.makeText(getApplicationContext(), "800ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 800;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_900):
                Toast.makeText(getApplicationContext(), "900ms", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 900;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_1000):
                Toast.makeText(getApplicationContext(), "1s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 1000;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_1500):
                Toast.makeText(getApplicationContext(), "1.5s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 1500;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_2000):
                Toast.makeText(getApplicationContext(), "2s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 2000;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_2500):
                Toast.makeText(getApplicationContext(), "2.5s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 2500;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_3000):
                Toast.makeText(getApplicationContext(), "3s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 3000;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_3500):
                Toast.makeText(getApplicationContext(), "3.5s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 3500;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_period_4000):
                Toast.makeText(getApplicationContext(), "4s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakePeriod = 4000;
                updateMenuSelectionText();
                break;
            case (R.id.E6):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count):
                Toast.makeText(getApplicationContext(), "Peak Count 100ms", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S7):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_1):
                Toast.makeText(getApplicationContext(), "1", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // The peak count is in 100ms units. With a count of 8, a period of at least 800ms
                // is needed to pass the check at Start.
                shakeCount = 1;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_2):
                Toast.makeText(getApplicationContext(), "2", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 2;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_3):
                Toast.makeText(getApplicationContext(), "3", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 3;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_4):
                Toast.makeText(getApplicationContext(), "4", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 4;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_5):
                Toast.makeText(getApplicationContext(), "5", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 5;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_6):
                Toast.makeText(getApplicationContext(), "6", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 6;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_7):
                Toast.makeText(getApplicationContext(), "7", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 7;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_peak_count_8):
                Toast.makeText(getApplicationContext(), "8", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                shakeCount = 8;
                updateMenuSelectionText();
                break;
            case (R.id.E7):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_aggressiveness):
                Toast.makeText(getApplicationContext(), "Aggressiveness", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S8):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_aggressiveness_os):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                highAggressiveness = false;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_aggressiveness_high):
                Toast.makeText(getApplicationContext(), "High", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                highAggressiveness = true;
                updateMenuSelectionText();
                break;
            case (R.id.E8):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_xposed):
                Toast.makeText(getApplicationContext(), "Use XDA Xposed", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S9):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_xposed_os):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                theXposedBridgeUse = false;
                updateMenuSelectionText();
                break;
            case (R.id.menu_shake_xposed_use):
                Toast.makeText(getApplicationContext(), "Use", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                theXposedBridgeUse = true;
                updateMenuSelectionText();
                break;
            case (R.id.E9):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps):
                Toast.makeText(getApplicationContext(), "Proximity Sensor", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S10):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_os):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Mask 0xF0F keeps the screen group and bits 8 to 11 and clears the proximity
                // group. From 273 (0x111), choosing control the screen gives 0x101 | 32 = 289.
                menuSelection &= 0x00000F0F; // clears bits 4 to 7
                menuSelection |= 16; // bit 4 state
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_control):
                Toast.makeText(getApplicationContext(), "Control the Screen", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                menuSelection &= 0x00000F0F; // clears bits 4 to 7
                menuSelection |= 32; // bit 5 state
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_control_lp):
                Toast.makeText(getApplicationContext(), "Screen Down Slowly When OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                menuSelection &= 0x00000F0F; // clears bits 4 to 7
                menuSelection |= 128; // bit 7 state
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_notincall):
                Toast.makeText(getApplicationContext(), "Speaker When in Call", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                menuSelection &= 0x00000F0F; // clears bits 4 to 7
                menuSelection |= 64; // bit 6 state
                updateMenuSelectionText();
                break;
            case (R.id.E10):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker):
                Toast.makeText(getApplicationContext(), "Speaker Hold", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S11):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_5):
                Toast.makeText(getApplicationContext(), "0.5s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 5;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_10):
                Toast.makeText(getApplicationContext(), "1s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 10;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_20):
                Toast.makeText(getApplicationContext(), "2s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 20;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_40):
                Toast.makeText(getApplicationContext(), "4s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 40;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_80):
                Toast.makeText(getApplicationContext(), "8s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 80;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_120):
                Toast.makeText(getApplicationContext(), "12s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 120;
                updateMenuSelectionText();
                break;
            case (R.id.menu_speaker_160):
                Toast.makeText(getApplicationContext(), "16s", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                speakerCycleValue = 160;
                updateMenuSelectionText();
                break;
            case (R.id.E11):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_monitor):
                Toast.makeText(getApplicationContext(), "Monitor", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S12):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_monitor_no):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                monitorPS = false;
                updateMenuSelectionText();
                break;
            case (R.id.menu_monitor_yes):
                Toast.makeText(getApplicationContext(), "Monitor Proximity Sensor", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                monitorPS = true;
                updateMenuSelectionText();
                break;
            case (R.id.E12):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_disallow):
                Toast.makeText(getApplicationContext(), "XDA Xposed Only", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.S13):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_disallow_no):
                Toast.makeText(getApplicationContext(), "As per OS", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                // Mask 0xFF keeps bits 0 to 7 and clears everything from bit 8 up. From 273,
                // choosing disallow gives 17 | 512 = 529.
                menuSelection &= 0x0000FF; // clears bits 8 and above
                menuSelection |= 256; // bit 8 state
                updateMenuSelectionText();
                break;
            case (R.id.menu_ps_disallow_yes):
                Toast.makeText(getApplicationContext(), "Disallow Proximity Sensor", Toast.LENGTH_SHORT).show();
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                menuSelection &= 0x0000FF; // clears bits 8 and above
                menuSelection |= 512; // bit 9 state
                updateMenuSelectionText();
                break;
            case (R.id.E13):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            case (R.id.menuExited):
                Toast.makeText(getApplicationContext(), "MENU EXITED", Toast.LENGTH_SHORT).show();
                updateMenuSelectionText();
                break;
            // Ids not listed here, including any added to the menu resource later, go to the
            // framework handler.
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * While running, this hides every item and returns false, which keeps the menu from being
     * shown. Otherwise it shows every item and checks those that match the current fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuSelectionText();
        if (startedService) {
            Toast.makeText(getApplicationContext(), "MENU OFF", Toast.LENGTH_SHORT).show();
            menu.findItem(R.id.menuDisplay).setVisible(false);
            menu.findItem(R.id.menuExited).setVisible(false);
            menu.findItem(R.id.S1).setVisible(false);
            menu.findItem(R.id.E1).setVisible(false);
            menu.findItem(R.id.S2).setVisible(false);
            menu.findItem(R.id.E2).setVisible(false);
            menu.findItem(R.id.S3).setVisible(false);
            menu.findItem(R.id.E3).setVisible(false);
            menu.findItem(R.id.S4).setVisible(false);
            menu.findItem(R.id.E4).setVisible(false);
            menu.findItem(R.id.S5).setVisible(false);
            menu.findItem(R.id.E5).setVisible(false);
            menu.findItem(R.id.S6).setVisible(false);
            menu.findItem(R.id.E6).setVisible(false);
            menu.findItem(R.id.S7).setVisible(false);
            menu.findItem(R.id.E7).setVisible(false);
            menu.findItem(R.id.S8).setVisible(false);
            menu.findItem(R.id.E8).setVisible(false);
            menu.findItem(R.id.S9).setVisible(false);
            menu.findItem(R.id.E9).setVisible(false);
            menu.findItem(R.id.S10).setVisible(false);
            menu.findItem(R.id.E10).setVisible(false);
            menu.findItem(R.id.S11).setVisible(false);
            menu.findItem(R.id.E11).setVisible(false);
            menu.findItem(R.id.S12).setVisible(false);
            menu.findItem(R.id.E12).setVisible(false);
            menu.findItem(R.id.S13).setVisible(false);
            menu.findItem(R.id.E13).setVisible(false);

            menu.findItem(R.id.menu_screen).setVisible(false);
            menu.findItem(R.id.menu_screen_os).setVisible(false);
            menu.findItem(R.id.menu_screen_always).setVisible(false);
            menu.findItem(R.id.menu_accelerometer).setVisible(false);
            menu.findItem(R.id.menu_accelerometer_os).setVisible(false);
            menu.findItem(R.id.menu_accelerometer_shake).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_10).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_20).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_30).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_40).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_50).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_60).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_70).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_80).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_90).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_100).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_150).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_200).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_250).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_300).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_350).setVisible(false);
            menu.findItem(R.id.menu_shake_amplitude_400).setVisible(false);
            menu.findItem(R.id.menu_shake_period).setVisible(false);
            menu.findItem(R.id.menu_shake_period_100).setVisible(false);
            menu.findItem(R.id.menu_shake_period_200).setVisible(false);
            menu.findItem(R.id.menu_shake_period_300).setVisible(false);
            menu.findItem(R.id.menu_shake_period_400).setVisible(false);
            menu.findItem(R.id.menu_shake_period_500).setVisible(false);
            menu.findItem(R.id.menu_shake_period_600).setVisible(false);
            menu.findItem(R.id.menu_shake_period_700).setVisible(false);
            menu.findItem(R.id.menu_shake_period_800).setVisible(false);
            menu.findItem(R.id.menu_shake_period_900).setVisible(false);
            menu.findItem(R.id.menu_shake_period_1000).setVisible(false);
            menu.findItem(R.id.menu_shake_period_1500).setVisible(false);
            menu.findItem(R.id.menu_shake_period_2000).setVisible(false);
            menu.findItem(R.id.menu_shake_period_2500).setVisible(false);
            menu.findItem(R.id.menu_shake_period_3000).setVisible(false);
            menu.findItem(R.id.menu_shake_period_3500).setVisible(false);
            menu.findItem(R.id.menu_shake_period_4000).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_1).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_2).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_3).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_4).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_5).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_6).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_7).setVisible(false);
            menu.findItem(R.id.menu_shake_peak_count_8).setVisible(false);
            menu.findItem(R.id.menu_shake_aggressiveness).setVisible(false);
            menu.findItem(R.id.menu_shake_aggressiveness_os).setVisible(false);
            menu.findItem(R.id.menu_shake_aggressiveness_high).setVisible(false);
            menu.findItem(R.id.menu_shake_xposed).setVisible(false);
            menu.findItem(R.id.menu_shake_xposed_os).setVisible(false);
            menu.findItem(R.id.menu_shake_xposed_use).setVisible(false);

            menu.findItem(R.id.menu_ps).setVisible(false);
            menu.findItem(R.id.menu_ps_os).setVisible(false);
            menu.findItem(R.id.menu_ps_control).setVisible(false);
            menu.findItem(R.id.menu_ps_notincall).setVisible(false);
            menu.findItem(R.id.menu_ps_control_lp).setVisible(false);
            menu.findItem(R.id.menu_speaker).setVisible(false);
            menu.findItem(R.id.menu_speaker_5).setVisible(false);
            menu.findItem(R.id.menu_speaker_10).setVisible(false);
            menu.findItem(R.id.menu_speaker_20).setVisible(false);
            menu.findItem(R.id.menu_speaker_40).setVisible(false);
            menu.findItem(R.id.menu_speaker_80).setVisible(false);
            menu.findItem(R.id.menu_speaker_120).setVisible(false);
            menu.findItem(R.id.menu_speaker_160).setVisible(false);
            menu.findItem(R.id.menu_monitor).setVisible(false);
            menu.findItem(R.id.menu_monitor_no).setVisible(false);
            menu.findItem(R.id.menu_monitor_yes).setVisible(false);
            menu.findItem(R.id.menu_screen_strength).setVisible(false);
            menu.findItem(R.id.menu_screen_strength_np).setVisible(false);
            menu.findItem(R.id.menu_screen_strength_weak).setVisible(false);
            menu.findItem(R.id.menu_screen_strength_medium).setVisible(false);
            menu.findItem(R.id.menu_screen_strength_strong).setVisible(false);
            menu.findItem(R.id.menu_screen_down).setVisible(false);
            menu.findItem(R.id.menu_screen_down_no).setVisible(false);
            menu.findItem(R.id.menu_screen_down_toggle).setVisible(false);
            menu.findItem(R.id.menu_screen_down_switch).setVisible(false);
            menu.findItem(R.id.menu_screen_down_yes).setVisible(false);
            menu.findItem(R.id.menu_ps_disallow).setVisible(false);
            menu.findItem(R.id.menu_ps_disallow_no).setVisible(false);
            menu.findItem(R.id.menu_ps_disallow_yes).setVisible(false);
            // Returning false here makes the framework not display the menu, which is how the menu
            // is switched off during a run.
            return false;
        } else {
            // Only the submenu headers and choice items are made visible in this branch; the S and
            // E items are shown as well.
            menu.findItem(R.id.menuDisplay).setVisible(true);
            menu.findItem(R.id.menuExited).setVisible(true);
            menu.findItem(R.id.S1).setVisible(true);
            menu.findItem(R.id.E1).setVisible(true);
            menu.findItem(R.id.S2).setVisible(true);
            menu.findItem(R.id.E2).setVisible(true);
            menu.findItem(R.id.S3).setVisible(true);
            menu.findItem(R.id.E3).setVisible(true);
            menu.findItem(R.id.S4).setVisible(true);
            menu.findItem(R.id.E4).setVisible(true);
            menu.findItem(R.id.S5).setVisible(true);
            menu.findItem(R.id.E5).setVisible(true);
            menu.findItem(R.id.S6).setVisible(true);
            menu.findItem(R.id.E6).setVisible(true);
            menu.findItem(R.id.S7).setVisible(true);
            menu.findItem(R.id.E7).setVisible(true);
            menu.findItem(R.id.S8).setVisible(true);
            menu.findItem(R.id.E8).setVisible(true);
            menu.findItem(R.id.S9).setVisible(true);
            menu.findItem(R.id.E9).setVisible(true);
            menu.findItem(R.id.S10).setVisible(true);
            menu.findItem(R.id.E10).setVisible(true);
            menu.findItem(R.id.S11).setVisible(true);
            menu.findItem(R.id.E11).setVisible(true);
            menu.findItem(R.id.S12).setVisible(true);
            menu.findItem(R.id.E12).setVisible(true);
            menu.findItem(R.id.S13).setVisible(true);
            menu.findItem(R.id.E13).setVisible(true);

            menu.findItem(R.id.menu_screen).setVisible(true);
            menu.findItem(R.id.menu_accelerometer).setVisible(true);
            menu.findItem(R.id.menu_shake_amplitude).setVisible(true);
            menu.findItem(R.id.menu_shake_period).setVisible(true);
            menu.findItem(R.id.menu_shake_peak_count).setVisible(true);
            menu.findItem(R.id.menu_shake_aggressiveness).setVisible(true);
            menu.findItem(R.id.menu_shake_xposed).setVisible(true);
            menu.findItem(R.id.menu_ps).setVisible(true);
            menu.findItem(R.id.menu_speaker).setVisible(true);
            menu.findItem(R.id.menu_monitor).setVisible(true);
            menu.findItem(R.id.menu_screen_strength).setVisible(true);
            menu.findItem(R.id.menu_screen_down).setVisible(true);
            menu.findItem(R.id.menu_ps_disallow).setVisible(true);

            menu.findItem(R.id.menu_screen_os).setVisible(true);
            // Check marks are only ever set here, never cleared. Clearing is left to the checkable
            // group behaviour defined in the menu resource.
            if ((menuSelection & 1) == 1) {
                menu.findItem(R.id.menu_screen_os).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_always).setVisible(true);
            if ((menuSelection & 2) == 2) {
                menu.findItem(R.id.menu_screen_always).setChecked(true);
            }
            menu.findItem(R.id.menu_accelerometer_os).setVisible(true);
            if (!accelerometerStart) {
                menu.findItem(R.id.menu_accelerometer_os).setChecked(true);
            }
            menu.findItem(R.id.menu_accelerometer_shake).setVisible(true);
            if (accelerometerStart) {
                menu.findItem(R.id.menu_accelerometer_shake).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_10).setVisible(true);
            if (shakeAmplitude == 10) {
                menu.findItem(R.id.menu_shake_amplitude_10).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_20).setVisible(true);
            if (shakeAmplitude == 20) {
                menu.findItem(R.id.menu_shake_amplitude_20).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_30).setVisible(true);
            if (shakeAmplitude == 30) {
                menu.findItem(R.id.menu_shake_amplitude_30).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_40).setVisible(true);
            if (shakeAmplitude == 40) {
                menu.findItem(R.id.menu_shake_amplitude_40).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_50).setVisible(true);
            if (shakeAmplitude == 50) {
                menu.findItem(R.id.menu_shake_amplitude_50).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_60).setVisible(true);
            if (shakeAmplitude == 60) {
                menu.findItem(R.id.menu_shake_amplitude_60).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_70).setVisible(true);
            if (shakeAmplitude == 70) {
                menu.findItem(R.id.menu_shake_amplitude_70).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_80).setVisible(true);
            if (shakeAmplitude == 80) {
                menu.findItem(R.id.menu_shake_amplitude_80).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_90).setVisible(true);
            if (shakeAmplitude == 90) {
                menu.findItem(R.id.menu_shake_amplitude_90).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_100).setVisible(true);
            if (shakeAmplitude == 100) {
                menu.findItem(R.id.menu_shake_amplitude_100).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_150).setVisible(true);
            if (shakeAmplitude == 150) {
                menu.findItem(R.id.menu_shake_amplitude_150).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_200).setVisible(true);
            if (shakeAmplitude == 200) {
                menu.findItem(R.id.menu_shake_amplitude_200).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_250).setVisible(true);
            if (shakeAmplitude == 250) {
                menu.findItem(R.id.menu_shake_amplitude_250).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_300).setVisible(true);
            if (shakeAmplitude == 300) {
                menu.findItem(R.id.menu_shake_amplitude_300).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_350).setVisible(true);
            if (shakeAmplitude == 350) {
                menu.findItem(R.id.menu_shake_amplitude_350).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_amplitude_400).setVisible(true);
            if (shakeAmplitude == 400) {
                menu.findItem(R.id.menu_shake_amplitude_400).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_100).setVisible(true);
            if (shakePeriod == 100) {
                menu.findItem(R.id.menu_shake_period_100).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_200).setVisible(true);
            if (shakePeriod == 200) {
                menu.findItem(R.id.menu_shake_period_200).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_300).setVisible(true);
            if (shakePeriod == 300) {
                menu.findItem(R.id.menu_shake_period_300).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_400).setVisible(true);
            if (shakePeriod == 400) {
                menu.findItem(R.id.menu_shake_period_400).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_500).setVisible(true);
            if (shakePeriod == 500) {
                menu.findItem(R.id.menu_shake_period_500).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_600).setVisible(true);
            if (shakePeriod == 600) {
                menu.findItem(R.id.menu_shake_period_600).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_700).setVisible(true);
            if (shakePeriod == 700) {
                menu.findItem(R.id.menu_shake_period_700).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_800).setVisible(true);
            if (shakePeriod == 800) {
                menu.findItem(R.id.menu_shake_period_800).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_900).setVisible(true);
            if (shakePeriod == 900) {
                menu.findItem(R.id.menu_shake_period_900).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_1000).setVisible(true);
            if (shakePeriod == 1000) {
                menu.findItem(R.id.menu_shake_period_1000).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_1500).setVisible(true);
            if (shakePeriod == 1500) {
                menu.findItem(R.id.menu_shake_period_1500).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_2000).setVisible(true);
            if (shakePeriod == 2000) {
                menu.findItem(R.id.menu_shake_period_2000).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_2500).setVisible(true);
            if (shakePeriod == 2500) {
                menu.findItem(R.id.menu_shake_period_2500).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_3000).setVisible(true);
            if (shakePeriod == 3000) {
                menu.findItem(R.id.menu_shake_period_3000).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_3500).setVisible(true);
            if (shakePeriod == 3500) {
                menu.findItem(R.id.menu_shake_period_3500).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_period_4000).setVisible(true);
            if (shakePeriod == 4000) {
                menu.findItem(R.id.menu_shake_period_4000).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_1).setVisible(true);
            if (shakeCount == 1) {
                menu.findItem(R.id.menu_shake_peak_count_1).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_2).setVisible(true);
            if (shakeCount == 2) {
                menu.findItem(R.id.menu_shake_peak_count_2).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_3).setVisible(true);
            if (shakeCount == 3) {
                menu.findItem(R.id.menu_shake_peak_count_3).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_4).setVisible(true);
            if (shakeCount == 4) {
                menu.findItem(R.id.menu_shake_peak_count_4).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_5).setVisible(true);
            if (shakeCount == 5) {
                menu.findItem(R.id.menu_shake_peak_count_5).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_6).setVisible(true);
            if (shakeCount == 6) {
                menu.findItem(R.id.menu_shake_peak_count_6).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_7).setVisible(true);
            if (shakeCount == 7) {
                menu.findItem(R.id.menu_shake_peak_count_7).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_peak_count_8).setVisible(true);
            if (shakeCount == 8) {
                menu.findItem(R.id.menu_shake_peak_count_8).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_aggressiveness_os).setVisible(true);
            if (!highAggressiveness) {
                menu.findItem(R.id.menu_shake_aggressiveness_os).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_aggressiveness_high).setVisible(true);
            if (highAggressiveness) {
                menu.findItem(R.id.menu_shake_aggressiveness_high).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_xposed_os).setVisible(true);
            if (!theXposedBridgeUse) {
                menu.findItem(R.id.menu_shake_xposed_os).setChecked(true);
            }
            menu.findItem(R.id.menu_shake_xposed_use).setVisible(true);
            if (theXposedBridgeUse) {
                menu.findItem(R.id.menu_shake_xposed_use).setChecked(true);
            }

            menu.findItem(R.id.menu_ps_os).setVisible(true);
            if ((menuSelection & 16) == 16) {
                menu.findItem(R.id.menu_ps_os).setChecked(true);
            }
            menu.findItem(R.id.menu_ps_control).setVisible(true);
            if ((menuSelection & 32) == 32) {
                menu.findItem(R.id.menu_ps_control).setChecked(true);
            }
            menu.findItem(R.id.menu_ps_notincall).setVisible(true);
            if ((menuSelection & 64) == 64) {
                menu.findItem(R.id.menu_ps_notincall).setChecked(true);
            }
            menu.findItem(R.id.menu_ps_control_lp).setVisible(true);
            if ((menuSelection & 128) == 128) {
                menu.findItem(R.id.menu_ps_control_lp).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_5).setVisible(true);
            if (speakerCycleValue == 5) {
                menu.findItem(R.id.menu_speaker_5).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_10).setVisible(true);
            if (speakerCycleValue == 10) {
                menu.findItem(R.id.menu_speaker_10).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_20).setVisible(true);
            if (speakerCycleValue == 20) {
                menu.findItem(R.id.menu_speaker_20).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_40).setVisible(true);
            if (speakerCycleValue == 40) {
                menu.findItem(R.id.menu_speaker_40).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_80).setVisible(true);
            if (speakerCycleValue == 80) {
                menu.findItem(R.id.menu_speaker_80).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_120).setVisible(true);
            if (speakerCycleValue == 120) {
                menu.findItem(R.id.menu_speaker_120).setChecked(true);
            }
            menu.findItem(R.id.menu_speaker_160).setVisible(true);
            if (speakerCycleValue == 160) {
                menu.findItem(R.id.menu_speaker_160).setChecked(true);
            }
            menu.findItem(R.id.menu_monitor_no).setVisible(true);
            if (!monitorPS) {
                menu.findItem(R.id.menu_monitor_no).setChecked(true);
            }
            menu.findItem(R.id.menu_monitor_yes).setVisible(true);
            if (monitorPS) {
                menu.findItem(R.id.menu_monitor_yes).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_strength_np).setVisible(true);
            if (screenStrength == 0) {
                menu.findItem(R.id.menu_screen_strength_np).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_strength_weak).setVisible(true);
            if (screenStrength == 1) {
                menu.findItem(R.id.menu_screen_strength_weak).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_strength_medium).setVisible(true);
            if (screenStrength == 2) {
                menu.findItem(R.id.menu_screen_strength_medium).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_strength_strong).setVisible(true);
            if (screenStrength == 3) {
                menu.findItem(R.id.menu_screen_strength_strong).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_down_no).setVisible(true);
            if (screenDown == 0) {
                menu.findItem(R.id.menu_screen_down_no).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_down_toggle).setVisible(true);
            if (screenDown == 3) {
                menu.findItem(R.id.menu_screen_down_toggle).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_down_switch).setVisible(true);
            if (screenDown == 1) {
                menu.findItem(R.id.menu_screen_down_switch).setChecked(true);
            }
            menu.findItem(R.id.menu_screen_down_yes).setVisible(true);
            if (screenDown == 2) {
                menu.findItem(R.id.menu_screen_down_yes).setChecked(true);
            }
            menu.findItem(R.id.menu_ps_disallow_no).setVisible(true);
            if ((menuSelection & 256) == 256) {
                menu.findItem(R.id.menu_ps_disallow_no).setChecked(true);
            }
            menu.findItem(R.id.menu_ps_disallow_yes).setVisible(true);
            if ((menuSelection & 512) == 512) {
                menu.findItem(R.id.menu_ps_disallow_yes).setChecked(true);
            }

            // Skips the toast on the first preparation and right after Stop, which sets stopButton
            // before calling invalidateOptionsMenu. The ten 10ms pauses run on the UI thread.
            if ((!stopButton) && notInitialMenuCall) {
                for (int j = 0; j < 10; j++) {
                    pleaseWaitMain(10);
                }
                Toast.makeText(getApplicationContext(), "MENU ON : SCROLL UP AND DOWN", Toast.LENGTH_SHORT).show();
            }
            notInitialMenuCall = true;

            return true;
        }
    }

    /**
     * Builds "MENU SELECTIONS :" followed by thirteen ", "-separated sections, one per setting
     * group, and appends "→ IMPOSSIBLE COMBINATION" where the settings clash. It splits the
     * sections into menuSectionManyStrings, writes the numbered list when the info rows are shown,
     * and sets the one-line summary with a final full stop.
     */
    public void updateMenuSelectionText() {
        TextView theMenuSelectionTextView = (TextView) findViewById(R.id.textViewSelection);
        int theMenuSection;
        String theMenuSelectionString = "MENU SELECTIONS :";
        // The menu handlers always leave exactly 1 or 2 in the low four bits, so one of the two
        // cases below always matches.
        switch (menuSelection & 0x0F) {
            case (1):
                // 0 bit state as per OS for screen.
                theMenuSelectionString += " SCREEN : AS PER OS";
                break;
            case (2):
                // 1 bit state always powered for screen.
                if (((menuSelection & 0x00000082) == 0x00000082)) {
                    theMenuSelectionString += " SCREEN : ALWAYS POWERED → IMPOSSIBLE COMBINATION";
                } else {
                    if ((screenDown == 0) && ((menuSelection & 0x222) != 0x222) && (accelerometerStart != true)) {
                        theMenuSelectionString += " SCREEN : ALWAYS POWERED";
                    } else {
                        theMenuSelectionString += " SCREEN : ALWAYS POWERED → IMPOSSIBLE COMBINATION";
                    }
                }
                break;
        }
        theMenuSelectionString += ", SCREEN STRENGTH :";
        switch (screenStrength) {
            case (0):
                // 0 processor not affected for screen strength.
                theMenuSelectionString += " PROCESSOR NOT AFFECTED";
                break;
            case (1):
                // 1 weak for screen strength.
                theMenuSelectionString += " WEAK";
                break;
            case (2):
                // 2 medium for screen strength.
                theMenuSelectionString += " MEDIUM";
                break;
            case (3):
                // 3 strong for screen strength.
                theMenuSelectionString += " STRONG";
                break;
        }
        theMenuSelectionString += ", SCREEN DOWN :";
        // Each screenDown code from 0 to 3 matches exactly one of the four ifs below, so exactly
        // one text is appended.
        if (screenDown == 0) {
            // 0 as per OS for screen down.
            theMenuSelectionString += " AS PER OS";
        }
        if (screenDown == 3) {
            // 3 screen toggle when in calls for screen down.
            if ((accelerometerStart) || ((menuSelection & 2) == 2) || (!((monitorPS) || ((menuSelection & 0x20) == 0x20) || ((menuSelection & 0x80) == 0x80)))) {
                theMenuSelectionString += " SCREEN TOGGLE WHEN IN CALLS → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " SCREEN TOGGLE WHEN IN CALLS";
            }
        }
        if (screenDown == 1) {
            // 1 screen switch when in calls for screen down.
            if ((accelerometerStart) || ((menuSelection & 2) == 2) || (!((monitorPS) || ((menuSelection & 0x20) == 0x20) || ((menuSelection & 0x80) == 0x80)))) {
                theMenuSelectionString += " SCREEN SWITCH WHEN IN CALLS → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " SCREEN SWITCH WHEN IN CALLS";
            }
        }
        if (screenDown == 2) {
            // 2 screen down in calls for screen down.
            if ((accelerometerStart) || ((menuSelection & 2) == 2)) {
                theMenuSelectionString += " SCREEN DOWN WHEN IN CALLS → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " SCREEN DOWN WHEN IN CALLS";
            }
        }
        boolean impossibleAccelerometerCombination = false;
        // For example, a count of 3 against a period of 200 gives 300 > 200, so both the period
        // and the peak count sections are flagged.
        if ((shakeCount * 100) > shakePeriod) {
            impossibleAccelerometerCombination = true;
        }
        // A later match overwrites an earlier one. With monitor on and control the screen chosen
        // the code becomes 2, so the control section is flagged and the monitor section is not.
        int impossibleAccelerometerProximityCombination = 0; // 1 monitor, 2 controlscreen, 3 controlscreen lp
        if (accelerometerStart && (monitorPS || ((menuSelection & 0x20) == 0x20) || ((menuSelection & 0x80) == 0x80))) {
            if (monitorPS) {
                impossibleAccelerometerProximityCombination = 1;
            }
            if ((menuSelection & 0x20) == 0x20) {
                impossibleAccelerometerProximityCombination = 2;
            }
            if ((menuSelection & 0x80) == 0x80) {
                impossibleAccelerometerProximityCombination = 3;
            }
        }
        boolean impossibleAccelerometerScreenCombination = false;
        if (accelerometerStart && ((menuSelection & 2) == 2)) {
            impossibleAccelerometerScreenCombination = true;
        }
        boolean impossibleAccelerometerScreenDownCombination = false;
        if (accelerometerStart && (screenDown != 0)) {
            impossibleAccelerometerScreenDownCombination = true;
        }
        theMenuSelectionString += ", ACCELEROMETER :";
        if (!accelerometerStart) {
            // not accelerometerStart for accelerometer.
            theMenuSelectionString += " AS PER OS";
        } else {
            // A shake setting is flagged if any of the three accelerometer clashes holds. The
            // shake-count rule is shown on the period and count sections instead.
            if (impossibleAccelerometerProximityCombination != 0 || impossibleAccelerometerScreenCombination || impossibleAccelerometerScreenDownCombination) {
                theMenuSelectionString += " SHAKE → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " SHAKE";
            }
        }

        // Only the fixed menu values are printed. Any other value would leave this section as just
        // its title.
        theMenuSelectionString += ", SHAKE AMPLITUDE :";
        if (shakeAmplitude == 10) {
            theMenuSelectionString += " 10";
        }
        if (shakeAmplitude == 20) {
            theMenuSelectionString += " 20";
        }
        if (shakeAmplitude == 30) {
            theMenuSelectionString += " 30";
        }
        if (shakeAmplitude == 40) {
            theMenuSelectionString += " 40";
        }
        if (shakeAmplitude == 50) {
            theMenuSelectionString += " 50";
        }
        if (shakeAmplitude == 60) {
            theMenuSelectionString += " 60";
        }
        if (shakeAmplitude == 70) {
            theMenuSelectionString += " 70";
        }
        if (shakeAmplitude == 80) {
            theMenuSelectionString += " 80";
        }
        if (shakeAmplitude == 90) {
            theMenuSelectionString += " 90";
        }
        if (shakeAmplitude == 100) {
            theMenuSelectionString += " 100";
        }
        if (shakeAmplitude == 150) {
            theMenuSelectionString += " 150";
        }
        if (shakeAmplitude == 200) {
            theMenuSelectionString += " 200";
        }
        if (shakeAmplitude == 250) {
            theMenuSelectionString += " 250";
        }
        if (shakeAmplitude == 300) {
            theMenuSelectionString += " 300";
        }
        if (shakeAmplitude == 350) {
            theMenuSelectionString += " 350";
        }
        if (shakeAmplitude == 400) {
            theMenuSelectionString += " 400";
        }

        theMenuSelectionString += ", SHAKE PERIOD :";
        if (shakePeriod == 100) {
            theMenuSelectionString += " 100ms";
        }
        if (shakePeriod == 200) {
            theMenuSelectionString += " 200ms";
        }
        if (shakePeriod == 300) {
            theMenuSelectionString += " 300ms";
        }
        if (shakePeriod == 400) {
            theMenuSelectionString += " 400ms";
        }
        if (shakePeriod == 500) {
            theMenuSelectionString += " 500ms";
        }
        if (shakePeriod == 600) {
            theMenuSelectionString += " 600ms";
        }
        if (shakePeriod == 700) {
            theMenuSelectionString += " 700ms";
        }
        if (shakePeriod == 800) {
            theMenuSelectionString += " 800ms";
        }
        if (shakePeriod == 900) {
            theMenuSelectionString += " 900ms";
        }
        if (shakePeriod == 1000) {
            theMenuSelectionString += " 1s";
        }
        if (shakePeriod == 1500) {
            theMenuSelectionString += " 1.5s";
        }
        if (shakePeriod == 2000) {
            theMenuSelectionString += " 2s";
        }
        if (shakePeriod == 2500) {
            theMenuSelectionString += " 2.5s";
        }
        if (shakePeriod == 3000) {
            theMenuSelectionString += " 3s";
        }
        if (shakePeriod == 3500) {
            theMenuSelectionString += " 3.5s";
        }
        if (shakePeriod == 4000) {
            theMenuSelectionString += " 4s";
        }
        // The same flag is appended to both the period and the peak count sections, since either
        // choice can resolve the clash.
        if (impossibleAccelerometerCombination) {
            theMenuSelectionString += " → IMPOSSIBLE COMBINATION";
        }

        theMenuSelectionString += ", PEAK COUNT 100ms :";
        if (shakeCount == 1) {
            theMenuSelectionString += " 1";
        }
        if (shakeCount == 2) {
            theMenuSelectionString += " 2";
        }
        if (shakeCount == 3) {
            theMenuSelectionString += " 3";
        }
        if (shakeCount == 4) {
            theMenuSelectionString += " 4";
        }
        if (shakeCount == 5) {
            theMenuSelectionString += " 5";
        }
        if (shakeCount == 6) {
            theMenuSelectionString += " 6";
        }
        if (shakeCount == 7) {
            theMenuSelectionString += " 7";
        }
        if (shakeCount == 8) {
            theMenuSelectionString += " 8";
        }
        if (impossibleAccelerometerCombination) {
            theMenuSelectionString += " → IMPOSSIBLE COMBINATION";
        }

        theMenuSelectionString += ", AGGRESSIVENESS :";
        if (!highAggressiveness) {
            // not highAggressiveness for aggressiveness.
            theMenuSelectionString += " AS PER OS";
        }
        if (highAggressiveness) {
            // highAggressiveness for aggressiveness.
            theMenuSelectionString += " HIGH";
        }

        theMenuSelectionString += ", USE XDA XPOSED :";
        if (!theXposedBridgeUse) {
            // not theXposedBridgeUse for Xposed.
            theMenuSelectionString += " AS PER OS";
        }
        if (theXposedBridgeUse) {
            // theXposedBridgeUse for Xposed.
            theMenuSelectionString += " USE";
        }

        // Selects the proximity group (bits 4 to 7). Exactly one of the four cases matches,
        // because each handler sets one bit in that group.
        theMenuSection = 0xF0;
        theMenuSelectionString += ", PROXIMITY SENSOR :";
        switch (menuSelection & theMenuSection) {
            case (16):
                // 4 bit state as per OS for proximity sensor.
                if (!monitorPS && ((screenDown == 1) || (screenDown == 3))) {
                    theMenuSelectionString += " AS PER OS → IMPOSSIBLE COMBINATION";
                } else {
                    theMenuSelectionString += " AS PER OS";
                }
                break;
            case (32):
                // 5 bit state control the screen for proximity sensor.
                if (impossibleAccelerometerProximityCombination == 2) {
                    theMenuSelectionString += " CONTROL THE SCREEN → IMPOSSIBLE COMBINATION";
                } else {
                    // With disallow (0x200) set, control the screen is shown as "some
                    // possibilities", unless always powered is also set (0x222).
                    if ((menuSelection & 0x220) == 0x220) {
                        if ((menuSelection & 0x222) == 0x222) {
                            theMenuSelectionString += " CONTROL THE SCREEN → IMPOSSIBLE COMBINATION";
                        } else {
                            theMenuSelectionString += " CONTROL THE SCREEN → SOME POSSIBILITIES";
                        }
                    } else {
                        theMenuSelectionString += " CONTROL THE SCREEN";
                    }
                }
                break;
            case (128):
                // 7 bit state screen down slowly when OS for proximity sensor.
                if (impossibleAccelerometerProximityCombination == 3) {
                    theMenuSelectionString += " SCREEN DOWN SLOWLY WHEN OS → IMPOSSIBLE COMBINATION";
                } else {
                    if ((menuSelection & 0x82) == 0x82) {
                        theMenuSelectionString += " SCREEN DOWN SLOWLY WHEN OS → IMPOSSIBLE COMBINATION";
                    } else {
                        theMenuSelectionString += " SCREEN DOWN SLOWLY WHEN OS";
                    }
                }
                break;
            case (64):
                // 6 bit state Speaker when in call for proximity sensor.
                if (!monitorPS && ((screenDown == 1) || (screenDown == 3))) {
                    theMenuSelectionString += " SPEAKER WHEN IN CALL → IMPOSSIBLE COMBINATION";
                } else {
                    theMenuSelectionString += " SPEAKER WHEN IN CALL";
                }
                break;
        }

        // Tenths to seconds: 20 becomes 2.0f, which String.valueOf prints as "2.0", giving
        // "SPEAKER HOLD : 2.0s".
        float displaySpeakerCycleValue = speakerCycleValue / 10.0f;
        theMenuSelectionString += ", SPEAKER HOLD : " + String.valueOf(displaySpeakerCycleValue) + "s";

        theMenuSelectionString += ", MONITOR :";
        if (!monitorPS) {
            // not monitor for proximity sensor.
            if (!((menuSelection & 0x20) == 0x20) && !((menuSelection & 0x80) == 0x80) && ((screenDown == 1) || (screenDown ==3))) {
                theMenuSelectionString += " AS PER OS → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " AS PER OS";
            }
        } else {
            // monitor for proximity sensor.
            if (impossibleAccelerometerProximityCombination == 1) {
                theMenuSelectionString += " MONITOR PROXIMITY SENSOR → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " MONITOR PROXIMITY SENSOR";
            }
        }

        theMenuSelectionString += ", XDA XPOSED ONLY :";
        // Disallow combined with control the screen overrides the plain texts below.
        if ((menuSelection & 0x220) == 0x220) {
            // Disallow proximity sensor with control the screen.
            if ((menuSelection & 0x222) == 0x222) {
                theMenuSelectionString += " DISALLOW PROXIMITY SENSOR → IMPOSSIBLE COMBINATION";
            } else {
                theMenuSelectionString += " DISALLOW PROXIMITY SENSOR → SOME POSSIBILITIES";
            }
        } else {
            // Bits 8 and 9 are exclusive after any menu choice, so only one of these two ifs adds
            // text.
            if ((menuSelection & 0x100) == 0x100) {
                // 8 bit state as per OS for Xposed.
                theMenuSelectionString += " AS PER OS";
            }
            if ((menuSelection & 0x200) == 0x200) {
                // 9 bit state disallow proximity sensor for Xposed.
                theMenuSelectionString += " DISALLOW PROXIMITY SENSOR";
            }
        }

        // Splits the selections after the title at each ", " into separate strings.
        String tempString = "";
        // Index 18 is the first character after "MENU SELECTIONS : ", which is 18 characters long.
        // The loop copies characters into tempString and drops each comma. A space that directly
        // follows a comma ends the section and stores it, so ", " is the only separator; spaces
        // inside a section are kept.
        boolean SPcharMenu = false;
        int indexOfChar = 18;
        int stringArrayIndex = 0;
        int indexOfCharInString = 0;
        boolean previousChar = false;
        while (indexOfChar < theMenuSelectionString.length()) {
            char theChar = theMenuSelectionString.charAt(indexOfChar);
            SPcharMenu = (theChar == ' ') && previousChar;
            if (!SPcharMenu) {
                if (theChar != ',') {
                    tempString += String.valueOf(theChar);
                    previousChar = false;
                } else {
                    previousChar = true;
                }

            } else {
                menuSectionManyStrings[stringArrayIndex] = "";
                menuSectionManyStrings[stringArrayIndex] = tempString;
                tempString = "";
                previousChar = false;
                stringArrayIndex++;
                indexOfCharInString = -1;
            }
            indexOfChar++;
            indexOfCharInString++;
        }
        // The last section has no ", " after it, so it is stored after the loop. The final full
        // stop is appended later and is not part of it.
        menuSectionManyStrings[stringArrayIndex] = tempString;
        // With the thirteen sections this is 12, the index of the last filled slot.
        numberOfMenuStrings = stringArrayIndex;

        if (infoHideDisplayed == true) {
            TextView tempText = (TextView) findViewById(R.id.textViewAllMenuSelections);
            tempString = "MENU SELECTIONS :";
            for (int numberOfStrings = 0; numberOfStrings <= numberOfMenuStrings; numberOfStrings++) {
                // Sections 1, 4 and 10 (screen, accelerometer and proximity sensor) start at the
                // margin; the others are indented with a tab, so they appear as sub-items of those
                // three.
                if (numberOfStrings + 1 == 1 || numberOfStrings + 1 == 4 || numberOfStrings + 1 == 10) {
                    tempString += "\n\n" + String.valueOf(numberOfStrings + 1) + ". " + menuSectionManyStrings[numberOfStrings];
                } else {
                    tempString += "\n\n\t" + String.valueOf(numberOfStrings + 1) + ". " + menuSectionManyStrings[numberOfStrings];
                }
            }
            tempText.setText(tempString);
        }
        // The full stop is added after splitting, so it appears on the summary line only and not
        // in the numbered list.
        theMenuSelectionString += ".";
        theMenuSelectionTextView.setText(theMenuSelectionString);
    }
}
