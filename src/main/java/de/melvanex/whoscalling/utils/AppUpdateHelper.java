/*
 * Supports an update check in two parts. shouldCheckForNewVersion and checkAgainForUpdateIn keep
 * an absolute due time in GlobalSettings and fetch nothing themselves. isNewVersionAvailable
 * downloads a plain-text version code and compares it with BuildConfig.VERSION_CODE, giving a
 * three-way answer where null means unknown.
 */
package de.melvanex.whoscalling.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import de.melvanex.whoscalling.BuildConfig;
import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;

/**
 * Checks the update address for a newer version code and keeps the time of the next check.
 */
public class AppUpdateHelper {
    /**
     * Applies to both connecting and reading, so a server that does not answer blocks for about 5
     * s per phase.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * True once the stored time of the next check has passed; 0 (never checked) has passed.
     */
    public static boolean shouldCheckForNewVersion(Context context) {
        return System.currentTimeMillis() >= GlobalSettings.getInstance(context).getNextUpdateCheckedTimestamp();
    }

    public static void checkAgainForUpdateIn(Context context, long millis) {
        // Stores now plus millis, e.g. 3600000 makes shouldCheckForNewVersion true again an hour
        // later.
        GlobalSettings.getInstance(context).setNextUpdateCheckedTimestamp(System.currentTimeMillis() + millis);
    }

    /**
     * Reads the newest version code from the "updateUrl" setting's address. True when it is
     * greater than this build's, false when not, null when it can't be read or is no number.
     * Does network I/O, so it must run off the UI thread.
     */
    public static Boolean isNewVersionAvailable() {
        GlobalSettings settings = GlobalSettings.getInstance(null);
        // A stored updateUrl setting overrides the built-in address from resources.
        String updateUrl = settings.getString("updateUrl", settings.getResources().getString(R.string.update_url));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(updateUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with newlines; trim below removes them again, so a body of
                    // 123 followed by a newline parses as 123.
                    body.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            // Anything but a single integer in the body, such as an HTML page, throws
            // NumberFormatException and yields null.
            long newestVersionCode = Long.parseLong(body.toString().trim());
            // Equal codes give false, e.g. remote 42 with local 42; only a strictly greater remote
            // code counts.
            return newestVersionCode > BuildConfig.VERSION_CODE;
        } catch (IOException e) {
            // Covers failed connects, timeouts and HTTP error responses, for which getInputStream
            // throws.
            return null;
        } catch (NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the returns inside try and the catch blocks.
                connection.disconnect();
            }
        }
    }
}
