/*
 * Runs the app under Robolectric as a scripted session: it launches the app, then performs each
 * comma-separated step of the start.steps property and after each prints what a user would see and
 * the system state behind it. step turns words into Phone actions and otherwise looks the step up
 * as an R.id field, clicking the view if the main screen has it and choosing the menu item if not.
 * report prints the status texts, visible info views, new toasts and opened entries, screen and
 * notification state, timeout, preferences, running services, held wake locks, overlays and audio.
 */
package meldalio.proximitysensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XposedHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: runs the app in Robolectric, its host here, as a person uses it on a phone, doing the
 * steps of -Dstart.steps in order and printing after each what the person would see.
 *
 * mvn -q test -Dtest=Start -Dstart.steps=menu_ps_control,buttonStart,cover,uncover,buttonStop
 *
 * Steps: a view id to click (buttonStart, infohidetogglebutton, ...); a menu item id to choose
 * (menu_accelerometer_shake, ...); cover, uncover; shake; ringing, offhook, idle; timeout=N; back;
 * home; shutdown; xposed; link=URL (a link tapped in the contact text of More).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Names for wake-lock levels in the report; a level missing from the map prints as null.
     */
    private static final Map<Integer, String> LEVELS = Map.of(PowerManager.PARTIAL_WAKE_LOCK, "partial",
            PowerManager.SCREEN_DIM_WAKE_LOCK, "screen dim", PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "screen bright",
            PowerManager.FULL_WAKE_LOCK, "full", PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity screen off");
    private final Phone phone = new Phone();
    /**
     * How many toasts and opened entries earlier reports have already printed, so each report
     * lists only new ones.
     */
    private int toastsSeen, openedSeen;

    @Test
    public void run() throws Throwable {
        System.out.println("== launch");
        phone.launch();
        report();
        // An unset property splits into one empty step, which is skipped; spaces around commas are
        // trimmed.
        for (String step : System.getProperty("start.steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("== " + step);
            // The report follows every step, but an unknown step name throws and ends the run.
            step(step);
            report();
        }
    }

    private void step(String step) throws Throwable {
        switch (step) {
            // Distance 0 for cover and the full range for uncover, the same values the tests use.
            case "cover": phone.proximity(0f); break;
            case "uncover": phone.proximity(Phone.PROXIMITY_RANGE); break;
            case "shake": phone.shake(); break;
            case "ringing": phone.call(TelephonyManager.CALL_STATE_RINGING); break;
            case "offhook": phone.call(TelephonyManager.CALL_STATE_OFFHOOK); break;
            case "idle": phone.call(TelephonyManager.CALL_STATE_IDLE); break;
            case "back": phone.back(); break;
            case "home": phone.home(); break;
            case "shutdown": phone.shutdown(); break;
            case "xposed": xposed(); break;
            default:
                // Prefixed steps are checked before the id lookup, since link=URL and timeout=N
                // are not field names.
                if (step.startsWith("link=")) {
                    phone.tapContactLink(step.substring("link=".length()));
                    break;
                }
                if (step.startsWith("timeout=")) {
                    // A value that is not a number makes parseInt throw, which ends the run.
                    phone.screenTimeout(Integer.parseInt(step.substring("timeout=".length())));
                    break;
                }
                int id;
                try {
                    // getInt(null) reads the static field of that name in R.id.
                    id = R.id.class.getField(step).getInt(null);
                } catch (NoSuchFieldException e) {
                    throw new IllegalArgumentException("No such step: " + step);
                }
                // A view on the main screen takes the click before any menu item; choose returns
                // false when the menu does not show the item now.
                if (phone.activity.findViewById(id) != null) {
                    phone.click(id);
                } else if (!phone.choose(id)) {
                    System.out.println("  (the menu does not show " + step + " now)");
                }
        }
    }

    private void xposed() throws Throwable {
        // The system name together with the app's own package, the setup under which the tests
        // expect both methods to answer true.
        XposedHost host = phone.xposed("android", phone.app.getPackageName());
        System.out.println("xposed: proximity event (" + Phone.PROXIMITY_HANDLE + ", distance 0) leaves distance " + phone.dispatchSensorEvent(host, Phone.PROXIMITY_HANDLE, 0f));
        Method allowed = AccelerometerSensorService.class.getDeclaredMethod("isXposedModuleAllowed");
        Method allowedMain = MainActivity.class.getDeclaredMethod("isXposedModuleAllowedMain");
        System.out.println("xposed: isXposedModuleAllowed answers " + host.call(allowed, phone.service(AccelerometerSensorService.class)));
        System.out.println("xposed: isXposedModuleAllowedMain answers " + host.call(allowedMain, phone.activity));
    }

    private void report() throws Exception {
        System.out.println(text(R.id.textViewStatus));
        System.out.println(text(R.id.textViewSelection));
        for (int id : new int[] {R.id.textViewOSStatus, R.id.textViewRootStatus, R.id.textViewXposedStatus,
                R.id.textViewXposedAcknowledge, R.id.textViewAllMenuSelections, R.id.textViewImportantInformation}) {
            // Only visible info views are printed.
            if (phone.activity.findViewById(id).getVisibility() == View.VISIBLE) System.out.println("info: " + text(id));
        }
        if (phone.activity.findViewById(R.id.textViewInstructions).getVisibility() == View.VISIBLE) {
            System.out.println("more: instructions, warning, contact and signature shown");
        }
        List<Toast> toasts = shadowOf(phone.app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast's text is read by reflection from its shadow's text field.
            System.out.println("toast: " + Phone.field(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        for (; openedSeen < phone.opened.size(); openedSeen++) System.out.println("opens: " + phone.opened.get(openedSeen));
        // Printed only once the fixture holds a second screen.
        if (phone.second != null) {
            System.out.println("second screen: requested orientation " + phone.second.get().getRequestedOrientation()
                    + (phone.second.get().isFinishing() ? ", closed" : ""));
        }
        if (phone.activity.isFinishing()) System.out.println("main screen: finished");
        if (shadowOf(phone.activity).isTaskMovedToBack()) System.out.println("main screen: moved to the back");
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("screen timeout: " + phone.screenTimeout());
        System.out.println("preferences: " + new TreeMap<>(phone.preferences().getAll()));
        System.out.println("services: " + phone.services.keySet());
        StringBuilder locks = new StringBuilder();
        // Finds wake locks by scanning each running service's declared fields of type WakeLock, so
        // a new lock field is reported with no change here; only held locks are listed, with their
        // tag and level name.
        for (String name : phone.services.keySet()) {
            Service service = phone.services.get(name).get();
            for (Field f : service.getClass().getDeclaredFields()) {
                if (f.getType() != PowerManager.WakeLock.class) continue;
                // Needed because the lock fields may be private.
                f.setAccessible(true);
                PowerManager.WakeLock lock = (PowerManager.WakeLock) f.get(service);
                if (lock != null && lock.isHeld()) locks.append(" ").append(service.getClass().getSimpleName()).append(".").append(f.getName()).append(" (").append(shadowOf(lock).getTag()).append(", ").append(LEVELS.get(Phone.level(lock))).append(")");
            }
        }
        System.out.println("wake locks held:" + locks);
        System.out.println("keep-screen-on overlays: " + phone.keepScreenOnOverlays());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        System.out.println("audio mode: " + audio.getMode() + ", speaker " + (audio.isSpeakerphoneOn() ? "on" : "off"));
    }

    /**
     * The id must name a TextView on the main screen, or the cast throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) phone.activity.findViewById(id)).getText().toString();
    }
}
