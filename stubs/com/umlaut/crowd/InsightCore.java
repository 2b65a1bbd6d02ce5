/*
 * Stand-in for the insight Core SDK's InsightCore (a vendor's data-collection SDK that no
 * registry serves). It is never initialised, its service switches do nothing and nothing is
 * uploaded; getGUID gives a random id that is kept for the process.
 */
package com.umlaut.crowd;

import java.util.UUID;

public class InsightCore {
    private static final String GUID = UUID.randomUUID().toString();
    private static final UploadManager UPLOAD_MANAGER = new UploadManager();

    public static class UploadManager {
        public void uploadFiles(boolean force) {
        }
    }

    public static boolean isInitialized() {
        return false;
    }

    public static UploadManager getUploadManager() {
        return UPLOAD_MANAGER;
    }

    public static String getGUID() {
        return GUID;
    }

    public static void setConnectivityTestEnabled(boolean enabled) {
    }

    public static void setCoverageMapperServiceEnabled(boolean enabled) {
    }

    public static void setAppUsageServiceEnabled(boolean enabled) {
    }

    public static void setVoiceServiceEnabled(boolean enabled) {
    }

    public static void setTrafficAnalyzerEnabled(boolean enabled) {
    }

    public static void setWifiScanServiceEnabled(boolean enabled) {
    }

    public static void setBackgroundTestServiceEnabled(boolean enabled) {
    }
}
