/*
 * Robolectric tests for what happens around app start without the UI: screen broadcasts start the
 * announcing service or an update check, the backup agent is registered, and a worker schedules
 * its follow-up run. setUp serves the body held in served from a local HTTP server on a free port
 * and points the updateUrl setting at it, so the update check talks to this server. Tests set
 * served before they trigger a check, and tearDown stops the server. Background work is awaited
 * with waitFor or sleeps, because it runs off the main looper.
 */
package de.melvanex.whoscalling;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;


import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.alvonia.insight.service.InsightWorker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.services.TTSManager;
import de.melvanex.whoscalling.services.WhosCallingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private HttpServer server;
    private String served;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // updateUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            // served is read on every request, so a test changes the response by assigning it
            // before the broadcast; the length header is the UTF-8 byte count.
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        settings.put("updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void screenOffStartsTheAnnouncingService() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        settings.put("Phone_active", true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WhosCallingService.class.getName(), started.getComponent().getClassName());
        // The screen-off start must also leave the TTSManager singleton initialized.
        assertTrue(TTSManager.getInstance().isInitialized());
    }

    @Test
    public void screenOnFindsNewVersionAndMainScreenShowsItOnce() throws Exception {
        settings.setAccessibility(true);
        settings.setAckPrivacy(true);
        served = "2023052400\n";

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update check runs in the background, so the test waits for notification 444 rather
        // than idling once.
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(444) != null);

        assertTrue(settings.getShowUpdateDialog());
        // A newer version moves the next check at least a week out, that is, at least before + 7 *
        // 86400000 ms.
        assertTrue(settings.getNextUpdateCheckedTimestamp() >= before + 7 * DAY);

        // Setting up the main screen must show the update dialog and clear the flag, so the dialog
        // appears only once.
        Robolectric.buildActivity(ActivityWhosCalling.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_app_update_available_title), shadowOf(dialog).getTitle().toString());
        assertFalse(settings.getShowUpdateDialog());
    }

    @Test
    public void olderVersionWaitsADayAndServerDownStoresNothing() throws Exception {
        settings.setAckPrivacy(true);
        served = "2023052301";
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> settings.getNextUpdateCheckedTimestamp() != 0);
        // An older version schedules the next check about a day later; the gap must fall within
        // the last minute below DAY, which allows for time passed since the check.
        long next = settings.getNextUpdateCheckedTimestamp() - System.currentTimeMillis();
        assertTrue(next > DAY - 60000 && next <= DAY);
        assertFalse(settings.getShowUpdateDialog());

        // With the timestamp reset and the server stopped, the failed check must leave it at 0;
        // the sleep gives the background request time to fail.
        settings.setNextUpdateCheckedTimestamp(0);
        server.stop(0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertEquals(0, settings.getNextUpdateCheckedTimestamp());
    }

    @Test
    public void backupAgentBacksUpTheDefaultPreferences() {
        assertEquals(MyPrefsBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        // Backup covers exactly the default shared preferences file, whose name PreferenceManager
        // derives from the package.
        assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), MyPrefsBackupAgent.PREFS);
    }

    @Test
    public void insightWorkerQueuesItsNextRunASecondLater() throws Exception {
        // WorkManager runs on a single daemon thread, so leftover work cannot keep the test JVM
        // alive.
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                })).build());
        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest first = new OneTimeWorkRequest.Builder(InsightWorker.class).build();
        wm.enqueue(first).getResult().get();

        // The first request carries no tag, so exactly one ENQUEUED item with the InsightWorker
        // tag is the run that the worker queued; failed futures become assertion errors.
        TestSupport.waitFor(() -> {
            try {
                List<WorkInfo> infos = wm.getWorkInfosByTag("InsightWorker").get();
                return infos.size() == 1 && infos.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        WorkInfo next = wm.getWorkInfosByTag("InsightWorker").get().get(0);
        // The WorkSpec is read from WorkManager's Room database on a separate thread, away from
        // the test thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(next.getId().toString())).get();
        assertNotNull(spec);
        // initialDelay is in milliseconds, so 1000 is one second.
        assertEquals(1000, spec.initialDelay);
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(first.getId()).get().getState());
    }
}
