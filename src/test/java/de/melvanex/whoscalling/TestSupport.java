/*
 * Gives every test class its own application and settings. Before and after each test, the app's
 * static singletons are cleared by reflection, and a running text-to-speech manager is destroyed
 * first. Helpers run the main looper, wait with a deadline for asynchronous results, start the
 * main activity and tap a preference by its key.
 */
package de.melvanex.whoscalling;

import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.services.TTSManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app's singletons outlive a Robolectric test, so each test starts them
 * anew with its own application.
 */
public abstract class TestSupport {
    /**
     * resetApp sets both anew before each test; settings is the GlobalSettings singleton built for
     * app.
     */
    protected Application app;
    protected GlobalSettings settings;

    @Before
    public void resetApp() {
        // Clearing first means GlobalSettings.getInstance below builds its instance from this
        // test's application and does not return the previous test's.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        settings = GlobalSettings.getInstance(app);
    }

    /** Stops a started TTSManager while this test's application is still alive. */
    @After
    public void releaseApp() {
        resetSingletons();
    }

    public static void resetSingletons() {
        try {
            // Only an existing, initialised manager is destroyed. A RuntimeException from this is
            // swallowed, so the static fields below are still cleared.
            if (TTSManager.hasInstance() && TTSManager.getInstance().isInitialized()) {
                TTSManager.getInstance().destroy();
            }
        } catch (RuntimeException e) {
            // a receiver of the previous test's application is gone already
        }
        // Each class must keep a static field named "instance"; if one is renamed, setStaticField
        // throws and every test fails in setup.
        ReflectionHelpers.setStaticField(TTSManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MessengerFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceControl.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalSettings.class, "instance", null);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. The condition is checked before each round, and each round
        // idles the main looper, then sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityWhosCalling start() {
        // setup takes the activity through create, start and resume, and idle then runs what those
        // steps posted.
        ActivityWhosCalling activity = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks a preference in the screen's list, as a tap does. */
    protected static void click(PreferenceActivity activity, String key) {
        Preference pref = activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object, and the click goes through
            // the list with a null view, as a tap would. A key that is not in the shown list fails
            // the test.
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("not shown: " + key);
    }
}
