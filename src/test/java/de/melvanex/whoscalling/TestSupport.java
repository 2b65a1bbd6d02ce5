package de.melvanex.whoscalling;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.services.TTSManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the app's singletons outlive a Robolectric test, so each test starts them
 * anew with its own application.
 */
public class TestSupport {
    public static void resetSingletons() {
        try {
            if (TTSManager.hasInstance() && TTSManager.getInstance().isInitialized()) {
                TTSManager.getInstance().destroy();
            }
        } catch (RuntimeException e) {
            // a receiver of the previous test's application is gone already
        }
        ReflectionHelpers.setStaticField(TTSManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MessengerFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceControl.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalSettings.class, "instance", null);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
