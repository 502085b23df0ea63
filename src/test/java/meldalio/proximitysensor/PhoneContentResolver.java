package meldalio.proximitysensor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's content service as Android runs it: an observer hears of a change (a setting written)
 * on one of the app's binder threads, after the write, not inside the call that wrote it as
 * Robolectric's own shadow does.
 */
@Implements(ContentResolver.class)
public class PhoneContentResolver extends ShadowContentResolver {
    /**
     * One daemon thread: observers hear changes one at a time in the order written, and the JVM
     * can exit while it waits.
     */
    private static final ExecutorService BINDER_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Binder");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // Returns before any observer runs.
        BINDER_THREAD.execute(() -> super.notifyChange(uri, observer, flags));
    }
}
