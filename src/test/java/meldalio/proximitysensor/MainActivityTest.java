/*
 * Checks the main screen under Robolectric through the Phone helper, which clicks views, chooses
 * menu items and runs the main looper after each step. Tests cover several areas: the preferences
 * written at launch, how menu choices change the activity fields and the selection line, and which
 * services Start and Stop leave running. They also check Exit, Back and destroy, the info and More
 * panels, and the links they open. Some tests write activity fields directly and rebuild the
 * selection line, to reach combinations the menu alone would not produce. Started services and
 * opened screens come from Phone's maps and lists, which settle() fills from the intents the app
 * sent.
 */
package meldalio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The selection line right after launch, before any choice is made.
     */
    static final String DEFAULT_SELECTIONS = "MENU SELECTIONS : SCREEN : AS PER OS, SCREEN STRENGTH : WEAK, SCREEN DOWN : AS PER OS, "
            + "ACCELEROMETER : AS PER OS, SHAKE AMPLITUDE : 40, SHAKE PERIOD : 400ms, PEAK COUNT 100ms : 2, AGGRESSIVENESS : AS PER OS, "
            + "USE XDA XPOSED : AS PER OS, PROXIMITY SENSOR : AS PER OS, SPEAKER HOLD : 2.0s, MONITOR : AS PER OS, XDA XPOSED ONLY : AS PER OS.";
    /**
     * The rows the info button shows and hides together.
     */
    private static final int[] INFO_ROWS = {R.id.rowOSStatus, R.id.rowRootStatus, R.id.rowXposedStatus, R.id.rowXposedAcknowledge,
            R.id.rowViewAllMenuSelections, R.id.rowViewImportantInformation, R.id.rowViewOnLineButton, R.id.rowMoreHide};

    private final Phone phone = new Phone();
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // The selection line for the choices set on the activity.
    private String selections(int menuSelection, int screenDown, boolean monitor, boolean shake) {
        // The fields are written straight onto the activity, bypassing the menu, so combinations
        // the menu might block can be built. updateMenuSelectionText must run after all four are
        // set, or the line shows older values. Fields not set here, such as shakePeriod, keep
        // whatever an earlier step gave them.
        activity.menuSelection = menuSelection;
        activity.screenDown = screenDown;
        activity.monitorPS = monitor;
        activity.accelerometerStart = shake;
        activity.updateMenuSelectionText();
        return text(R.id.textViewSelection);
    }

    @Test
    public void launchShowsTheMainScreenAndWritesThePreferences() throws IOException {
        activity = phone.launch();
        assertNotNull(activity.findViewById(R.id.thetable));
        assertTrue(ShadowToast.showedToast("WELCOME!"));
        assertTrue(ShadowToast.showedToast("XDA XPOSED IS NOT AVAILABLE OR\nTHIS MODULE IS NOT SELECTED\nIN XPOSED INSTALLER."));
        assertEquals(DEFAULT_SELECTIONS, text(R.id.textViewSelection));
        // The info rows and the instructions row all start hidden.
        for (int row : INFO_ROWS) assertEquals(View.GONE, visibility(row));
        assertEquals(View.GONE, visibility(R.id.rowViewInstructions));
        SharedPreferences preferences = phone.preferences();
        assertFalse(preferences.getBoolean("XDAAcknowledge", true));
        assertFalse(preferences.getBoolean("AccelerometerStart", true));
        assertFalse(preferences.getBoolean("Start", true));
        // OSScreen holds the timeout the phone had at launch, 60000 ms here.
        assertEquals(100f, preferences.getFloat("ProximitySensorMaximalValue", 0f), 0f);
        assertEquals(Phone.PHONE_SCREEN_TIMEOUT, preferences.getInt("OSScreen", 0));
        // The file is readable by other users, as the Xposed hook reads it from another process,
        // but never writable by them.
        assertTrue(phone.preferencesFileMode().contains(PosixFilePermission.OTHERS_READ));
        assertFalse(phone.preferencesFileMode().contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void menuChoiceSetsItsValueAndTheSelectionLine() {
        activity = phone.launch();
        // choose returns true only when the item was shown. Strong leaves screenStrength at 3,
        // while medium gives 2 in the Start test below.
        assertTrue(phone.choose(R.id.menu_screen_strength_strong));
        assertEquals(3, activity.screenStrength);
        assertTrue(phone.menu().findItem(R.id.menu_screen_strength_strong).isChecked());
        assertTrue(ShadowToast.showedToast("Strong"));
        assertTrue(text(R.id.textViewSelection).contains(", SCREEN STRENGTH : STRONG, "));
        assertTrue(phone.choose(R.id.menu_ps_disallow_yes));
        // With the disallow item chosen, menuSelection is 0x211, and the line's last entry names
        // it.
        assertEquals(0x211, activity.menuSelection);
        assertTrue(text(R.id.textViewSelection).endsWith("XDA XPOSED ONLY : DISALLOW PROXIMITY SENSOR."));
    }

    @Test
    public void selectionLineMarksTheScreenCombinations() {
        activity = phone.launch();
        // In these cases the last hex digit of menuSelection picks the SCREEN entry (2 is ALWAYS
        // POWERED). The middle digit picks PROXIMITY SENSOR (2 is CONTROL THE SCREEN, 8 is SCREEN
        // DOWN SLOWLY WHEN OS), and the first digit picks XDA XPOSED ONLY (2 is DISALLOW).
        // screenDown 1 is switch, 2 is down and 3 is toggle. For example, 0x182 pairs an always
        // powered screen with a slow screen down, so both entries are marked.
        String line = selections(0x182, 0, false, false);
        assertTrue(line.contains("SCREEN : ALWAYS POWERED → IMPOSSIBLE COMBINATION, "));
        assertTrue(line.contains("PROXIMITY SENSOR : SCREEN DOWN SLOWLY WHEN OS → IMPOSSIBLE COMBINATION, "));
        line = selections(0x112, 0, false, false);
        assertTrue(line.contains("SCREEN : ALWAYS POWERED, "));
        // Switch with every other entry at 0x111 flags the proximity and monitor entries too. The
        // same switch with 0x121 passes.
        line = selections(0x111, 1, false, false);
        assertTrue(line.contains("SCREEN DOWN : SCREEN SWITCH WHEN IN CALLS → IMPOSSIBLE COMBINATION, "));
        assertTrue(line.contains("PROXIMITY SENSOR : AS PER OS → IMPOSSIBLE COMBINATION, "));
        assertTrue(line.contains("MONITOR : AS PER OS → IMPOSSIBLE COMBINATION, "));
        line = selections(0x111, 3, true, false);
        assertTrue(line.contains("SCREEN DOWN : SCREEN TOGGLE WHEN IN CALLS, "));
        line = selections(0x121, 1, false, false);
        assertTrue(line.contains("SCREEN DOWN : SCREEN SWITCH WHEN IN CALLS, "));
        line = selections(0x112, 2, false, false);
        assertTrue(line.contains("SCREEN DOWN : SCREEN DOWN WHEN IN CALLS → IMPOSSIBLE COMBINATION, "));
    }

    @Test
    public void selectionLineMarksTheShakeAndDisallowCombinations() {
        activity = phone.launch();
        // Shake with monitor on marks both. Shake is also refused with proximity control (0x121)
        // or slow screen down (0x181), and passes alone at 0x111.
        String line = selections(0x111, 0, true, true);
        assertTrue(line.contains("ACCELEROMETER : SHAKE → IMPOSSIBLE COMBINATION, "));
        assertTrue(line.contains("MONITOR : MONITOR PROXIMITY SENSOR → IMPOSSIBLE COMBINATION, "));
        line = selections(0x121, 0, false, true);
        assertTrue(line.contains("PROXIMITY SENSOR : CONTROL THE SCREEN → IMPOSSIBLE COMBINATION, "));
        line = selections(0x181, 0, false, true);
        assertTrue(line.contains("PROXIMITY SENSOR : SCREEN DOWN SLOWLY WHEN OS → IMPOSSIBLE COMBINATION, "));
        line = selections(0x111, 0, false, true);
        assertTrue(line.contains("ACCELEROMETER : SHAKE, "));
        // Disallow with proximity control gives only some possibilities. Adding the always powered
        // screen (0x222) makes it impossible on both entries.
        line = selections(0x221, 0, false, false);
        assertTrue(line.contains("PROXIMITY SENSOR : CONTROL THE SCREEN → SOME POSSIBILITIES, "));
        assertTrue(line.endsWith("XDA XPOSED ONLY : DISALLOW PROXIMITY SENSOR → SOME POSSIBILITIES."));
        line = selections(0x222, 0, false, false);
        assertTrue(line.contains("PROXIMITY SENSOR : CONTROL THE SCREEN → IMPOSSIBLE COMBINATION, "));
        assertTrue(line.endsWith("XDA XPOSED ONLY : DISALLOW PROXIMITY SENSOR → IMPOSSIBLE COMBINATION."));
        // These two fields stay set for every later selections call in this test. With 300 ms, a
        // count of 4 is marked on both entries and a count of 3 passes.
        activity.shakePeriod = 300;
        activity.shakeCount = 4;
        line = selections(0x111, 0, false, false);
        assertTrue(line.contains("SHAKE PERIOD : 300ms → IMPOSSIBLE COMBINATION, PEAK COUNT 100ms : 4 → IMPOSSIBLE COMBINATION, "));
        activity.shakeCount = 3;
        assertTrue(selections(0x111, 0, false, false).contains("SHAKE PERIOD : 300ms, PEAK COUNT 100ms : 3, "));
    }

    @Test
    public void startStartsTheProximitySensorServiceWithTheChoices() {
        activity = phone.launch();
        phone.choose(R.id.menu_ps_control);
        // Speaker 5 shows up as iCounterMax 5 and medium strength as 2. No screen-down or monitor
        // choice was made, so those stay 0 and false, and only the proximity service runs.
        phone.choose(R.id.menu_speaker_5);
        phone.choose(R.id.menu_screen_strength_medium);
        phone.click(R.id.buttonStart);
        ProximitySensorService service = phone.service(ProximitySensorService.class);
        assertNotNull(service);
        assertNull(phone.service(AccelerometerSensorService.class));
        assertEquals(0x121, service.receivedMenuSelection);
        assertEquals(5, service.iCounterMax);
        assertEquals(2, service.theScreenStrength);
        assertEquals(0, service.theScreenDown);
        assertFalse(service.theMonitorPS);
        assertEquals("STATUS : STARTED.", text(R.id.textViewStatus));
        // While started, the Start text turns red and the Stop text turns dark grey.
        assertEquals(Color.parseColor("#ff0000"), ((Button) activity.findViewById(R.id.buttonStart)).getCurrentTextColor());
        assertEquals(Color.parseColor("#212121"), ((Button) activity.findViewById(R.id.buttonStop)).getCurrentTextColor());
    }

    @Test
    public void startStopAndExitEachShowWithinTheTable() {
        activity = phone.launch();
        View table = activity.findViewById(R.id.thetable);
        for (int id : new int[] {R.id.buttonStart, R.id.buttonStop, R.id.buttonExit}) {
            View button = activity.findViewById(id);
            // Each button must be at least its minimum width and end inside the table's width.
            assertTrue(button.getWidth() >= button.getMinimumWidth());
            assertTrue(button.getRight() <= table.getWidth());
        }
    }

    @Test
    public void startWithShakeStartsTheAccelerometerOrFallsBack() {
        activity = phone.launch();
        phone.choose(R.id.menu_accelerometer_shake);
        phone.choose(R.id.menu_shake_period_200);
        phone.choose(R.id.menu_shake_peak_count_3);
        phone.choose(R.id.menu_shake_amplitude_60);
        // Period 200 ms with three peaks is refused as a pair: both fall back to 400 ms and 2,
        // while the chosen amplitude of 60 is kept, and the line shows the defaults.
        phone.click(R.id.buttonStart);
        assertTrue(ShadowToast.showedToast("Impossible Accelerometer Combination with Shake Period and Peak Count 100ms.\n"
                + "ACCELEROMETER DEFAULTS USED INSTEAD."));
        AccelerometerSensorService service = phone.service(AccelerometerSensorService.class);
        assertNotNull(service);
        assertEquals(2, service.theCount);
        assertEquals(400, service.bigMeasurementPeriod);
        assertEquals(60, service.shakeThreshold);
        assertTrue(text(R.id.textViewSelection).contains("SHAKE PERIOD : 400ms, PEAK COUNT 100ms : 2, "));
    }

    @Test
    public void startToastsTheImpossibleCombinations() {
        activity = phone.launch();
        phone.choose(R.id.menu_accelerometer_shake);
        phone.choose(R.id.menu_ps_control);
        phone.choose(R.id.menu_ps_disallow_yes);
        // Shake with proximity control and disallow is refused, so the accelerometer service is
        // never started.
        phone.click(R.id.buttonStart);
        assertTrue(ShadowToast.showedToast("Impossible Combination with the Accelerometer and the Proximity Sensor.\n"
                + "ACCELEROMETER WILL NOT BE STARTED."));
        assertTrue(ShadowToast.showedToast("Some Possibilities"));
        assertFalse(activity.accelerometerStart);
        assertNull(phone.service(AccelerometerSensorService.class));
        // Stop comes before the new choices because the menu hides its items while started. The
        // switch choice with proximity as per OS is the impossible case from the selection-line
        // test.
        phone.click(R.id.buttonStop);
        phone.choose(R.id.menu_ps_os);
        phone.choose(R.id.menu_screen_down_switch);
        phone.click(R.id.buttonStart);
        assertTrue(ShadowToast.showedToast("Impossible Combination"));
    }

    @Test
    public void menuIsHiddenWhileStartedAndBackWithTheChoicesAfterStop() {
        activity = phone.launch();
        phone.choose(R.id.menu_ps_control_lp);
        phone.click(R.id.buttonStart);
        assertTrue(ShadowToast.showedToast("MENU OFF"));
        assertFalse(phone.menu().findItem(R.id.menu_ps).isVisible());
        // A hidden item can't be chosen, and trying leaves the earlier choice checked once the
        // menu is back.
        assertFalse(phone.choose(R.id.menu_ps_os));
        phone.click(R.id.buttonStop);
        assertTrue(ShadowToast.showedToast("MENU BACK ON"));
        assertTrue(phone.menu().findItem(R.id.menu_ps).isVisible());
        assertTrue(phone.menu().findItem(R.id.menu_ps_control_lp).isChecked());
        assertFalse(phone.menu().findItem(R.id.menu_ps_os).isChecked());
    }

    @Test
    public void stopStopsBothServicesAndWritesThePreferences() throws IOException {
        activity = phone.launch();
        phone.choose(R.id.menu_accelerometer_shake);
        phone.choose(R.id.menu_ps_disallow_yes);
        // Shake plus disallow starts both services and sets both preference flags.
        phone.click(R.id.buttonStart);
        assertTrue(phone.preferences().getBoolean("Start", false));
        assertTrue(phone.preferences().getBoolean("AccelerometerStart", false));
        phone.click(R.id.buttonStop);
        // Phone drops each controller it destroys, so an empty map means both services were
        // stopped.
        assertTrue(phone.services.isEmpty());
        assertFalse(phone.preferences().getBoolean("Start", true));
        assertFalse(phone.preferences().getBoolean("AccelerometerStart", true));
        assertEquals("STATUS : STOPPED.", text(R.id.textViewStatus));
        assertFalse(activity.startedService);
        assertFalse(phone.preferencesFileMode().contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void exitStopsEverythingResetsAndFinishes() throws IOException {
        activity = phone.launch();
        phone.choose(R.id.menu_accelerometer_shake);
        phone.click(R.id.buttonStart);
        // The flag is set directly so the test can see Exit write it back to false. The 273 that
        // follows is 0x111 in hex.
        phone.preferences().edit().putBoolean("XDAAcknowledge", true).commit();
        phone.click(R.id.buttonExit);
        assertTrue(phone.services.isEmpty());
        assertFalse(phone.preferences().getBoolean("XDAAcknowledge", true));
        assertFalse(phone.preferences().getBoolean("AccelerometerStart", true));
        assertEquals(273, activity.menuSelection);
        assertFalse(activity.accelerometerStart);
        assertEquals("STATUS : STOPPED. EXIT.", text(R.id.textViewStatus));
        assertTrue(activity.isFinishing());
        assertFalse(phone.preferencesFileMode().contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void backAndBeingDestroyedExitTheSameWay() {
        activity = phone.launch();
        phone.choose(R.id.menu_ps_control);
        phone.click(R.id.buttonStart);
        // Back must do everything Exit does, including stopping the proximity service and
        // finishing.
        phone.back();
        assertTrue(phone.services.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals("STATUS : STOPPED. EXIT.", text(R.id.textViewStatus));

        // The finished activity is destroyed before relaunching. The second destroy happens while
        // started, and the settle after it lets the stop intents reach Phone.
        phone.main.destroy();
        activity = phone.launch();
        phone.click(R.id.buttonStart);
        phone.main.destroy();
        phone.settle();
        assertTrue(phone.services.isEmpty());
        assertEquals("STATUS : STOPPED. EXIT.", text(R.id.textViewStatus));
    }

    @Test
    public void infoShowsTheStatusAndHideClearsIt() {
        activity = phone.launch();
        // The non-default amplitude of 20 must appear as item 5 of the full list.
        phone.choose(R.id.menu_shake_amplitude_20);
        phone.click(R.id.infohidetogglebutton);
        for (int row : INFO_ROWS) assertEquals(View.VISIBLE, visibility(row));
        assertEquals("OS : ANDROID 15, SDK 35.", text(R.id.textViewOSStatus));
        assertEquals("ROOT : NOT ROOTED.", text(R.id.textViewRootStatus));
        assertEquals("PREVIOUS STATUS OF XDA XPOSED ONLY :\nAS PER OS", text(R.id.textViewXposedStatus));
        assertTrue(text(R.id.textViewXposedAcknowledge).startsWith("XDA XPOSED MODULE : NOT ALLOWED"));
        String list = text(R.id.textViewAllMenuSelections);
        assertTrue(list.startsWith("MENU SELECTIONS :\n\n1. SCREEN : AS PER OS\n\n\t2. SCREEN STRENGTH : WEAK\n\n\t3. SCREEN DOWN : AS PER OS\n\n4. ACCELEROMETER : AS PER OS\n\n\t5. SHAKE AMPLITUDE : 20\n\n"));
        assertTrue(list.contains("\n\n10. PROXIMITY SENSOR : AS PER OS\n\n\t11. SPEAKER HOLD : 2.0s"));
        assertTrue(list.endsWith("\n\n\t13. XDA XPOSED ONLY : AS PER OS"));
        assertEquals("IMPORTANT INFORMATION :\n\nIN ORDER TO DISPLAY THIS IMPORTANT INFORMATION WHEN HIDDEN, CLICK INFO."
                + "\n\nNOW, CLICK MORE FOR MORE INFORMATION. THEN, ZOOM, SCROLL AND READ OR CLICK ONLINE TO GET THE INFORMATION ONLINE.",
                text(R.id.textViewImportantInformation));
        // With nothing started, info also opens the second screen. settle() waits until it
        // finishes.
        assertEquals(List.of("SecondActivity"), phone.opened);

        // Hiding clears the texts as well as hiding the rows.
        phone.click(R.id.infohidetogglebutton);
        for (int row : INFO_ROWS) assertEquals(View.GONE, visibility(row));
        assertEquals("", text(R.id.textViewOSStatus));
        assertEquals("", text(R.id.textViewAllMenuSelections));
    }

    @Test
    public void infoShowsThePreviousDisallowAndNoSecondScreenWhileStarted() {
        // Start is stored before launch, so the previous status reads as disallow. While started,
        // info opens no second screen.
        phone.preferences().edit().putBoolean("Start", true).commit();
        activity = phone.launch();
        phone.click(R.id.buttonStart);
        phone.click(R.id.infohidetogglebutton);
        assertEquals("PREVIOUS STATUS OF XDA XPOSED ONLY :\nDISALLOW PROXIMITY SENSOR", text(R.id.textViewXposedStatus));
        assertTrue(phone.opened.isEmpty());
    }

    @Test
    public void moreLoadsTheInformationAndClearHidesIt() {
        activity = phone.launch();
        phone.click(R.id.infohidetogglebutton);
        // settle() keeps the looper running while the progress dialog shows, up to 15 s, so the
        // dialog is gone by the check.
        phone.click(R.id.morehidetogglebutton);
        assertTrue(ShadowToast.showedToast("WAIT. THEN, ZOOM, SCROLL AND READ."));
        assertFalse(activity.dialog.isShowing());
        int[][] views = {{R.id.textViewInstructions, R.string.instructionstext}, {R.id.textViewWarning, R.string.warningtext},
                {R.id.textViewContact, R.string.contacttext}};
        for (int[] view : views) {
            WebView webView = activity.findViewById(view[0]);
            assertEquals(View.VISIBLE, webView.getVisibility());
            // Each web view must hold exactly its string resource as loaded data.
            assertEquals(activity.getString(view[1]), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        }
        assertEquals(View.VISIBLE, visibility(R.id.signature));
        assertEquals(View.VISIBLE, visibility(R.id.buttonClear));
        assertEquals(View.VISIBLE, visibility(R.id.infohidetogglebutton));

        phone.click(R.id.buttonClear);
        assertEquals(View.GONE, visibility(R.id.textViewInstructions));
        assertEquals(View.GONE, visibility(R.id.rowViewContact));
        assertEquals(View.GONE, visibility(R.id.buttonClear));
    }

    @Test
    public void onlineOpensTheInstructionsPage() {
        activity = phone.launch();
        phone.click(R.id.infohidetogglebutton);
        // The list is cleared because the info click already recorded the second screen.
        phone.opened.clear();
        phone.click(R.id.onLineButton);
        assertEquals(List.of(Intent.ACTION_VIEW + " http://www.app-maker.example/Instructions.html"), phone.opened);
    }

    @Test
    public void contactLinksOpenOutsideOnlyWhenKnown() {
        activity = phone.launch();
        phone.click(R.id.infohidetogglebutton);
        phone.click(R.id.morehidetogglebutton);
        phone.opened.clear();
        WebView contact = activity.findViewById(R.id.textViewContact);
        for (String url : new String[] {"http://www.app-maker.example/", "mailto:contact@app-maker.example", "http://paypal.me/ExampleMaker/"}) {
            phone.tapContactLink(url);
            // remove(0) takes each entry off, so every link must add exactly one view intent.
            assertEquals(Intent.ACTION_VIEW + " " + url, phone.opened.remove(0));
        }
        // After the contact view loads other content, an unknown link opens nothing and the
        // contact text is loaded into the view again.
        contact.loadDataWithBaseURL("", "<p>elsewhere</p>", "text/html", "UTF-8", "");
        phone.tapContactLink("http://elsewhere.example/");
        assertTrue(phone.opened.isEmpty());
        assertEquals(activity.getString(R.string.contacttext), shadowOf(contact).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void homeSaysTheAppKeepsWorkingAndMovesToTheBack() {
        activity = phone.launch();
        // The home message differs between not started and started, and the task moves to the back
        // each time.
        phone.home();
        assertTrue(ShadowToast.showedToast("The application Proximity Sensor continues to work.\n\nPress Exit or Back to exit the application."));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        phone.click(R.id.buttonStart);
        phone.home();
        assertTrue(ShadowToast.showedToast("The application Proximity Sensor continues to work.\n\n"
                + "Press Stop to stop the application or Exit or Back to stop and exit the application."));
    }

    @Test
    public void secondActivityTakesTheOrientationShowsThePicturesAndCloses() {
        activity = phone.launch();
        // An x reading of -9.8 with y and z at 0 is the sideways case, which the second screen
        // must turn into reverse landscape.
        phone.sense(phone.accelerometer, -9.8f, 0f, 0f); // The phone turned on its side: 90 degrees.
        // performClick is called directly rather than phone.click, because settle() would take the
        // second screen's intent itself and wait until that screen finished. Here the test takes
        // the intent and builds the screen.
        activity.findViewById(R.id.infohidetogglebutton).performClick();
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        ActivityController<SecondActivity> controller = Robolectric.buildActivity(SecondActivity.class, intent).setup();
        SecondActivity second = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, second.getRequestedOrientation());
        ImageView picture = second.findViewById(R.id.theSecondActivityPicture);
        List<Integer> shown = new ArrayList<>();
        // Runs the looper in 10 ms steps, up to 5 s or until the screen finishes. Each change of
        // the shown picture's resource id is recorded, with 0 meaning no picture.
        for (int waited = 0; !second.isFinishing() && waited < 5000; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            int resource = picture.getDrawable() == null ? 0 : shadowOf(picture.getDrawable()).getCreatedFromResId();
            if (shown.isEmpty() || shown.get(shown.size() - 1) != resource) shown.add(resource);
            phone.pause(10);
        }
        // Four pictures show in turn and are then cleared, while the background is left at the
        // last one.
        assertEquals(List.of(R.drawable.proximitysensorpicture8, R.drawable.proximitysensorpicture32,
                R.drawable.proximitysensorpicture128, R.drawable.proximitysensorpicture512, 0), shown);
        assertEquals(R.drawable.proximitysensorpicture512, shadowOf(picture.getBackground()).getCreatedFromResId());
        assertTrue(second.isFinishing());
    }
}
