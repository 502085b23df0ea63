package meldalio.proximitysensor;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's telephony as Android runs it: a listener hears the current call state after it
 * registers, from the main looper, not inside listen() as Robolectric's own shadow does.
 */
@Implements(TelephonyManager.class)
public class PhoneTelephony extends ShadowTelephonyManager {
    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        // Posted, so the first call state arrives only when the main looper runs, after listen()
        // has returned.
        new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
    }
}
