/*
 * Gives the app one shared access point to its default SharedPreferences and a slot for a
 * text-to-speech engine. getInstance creates the single instance lazily and, whenever a non-null
 * Context is passed, rebinds it to that context's application context. Every getter and put
 * afterwards works on the default preferences of that context, so at least one call with a real
 * Context must come first. Typed put methods return the instance so calls can be chained, and
 * vectors and JSON objects are stored as JSON strings. Named wrappers hold the keys for privacy
 * acknowledgement, accessibility, global enable, car mode and update checks.
 */
package de.melvanex.whoscalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings {
    private static final String PFK_INS_ACK_PRIVACY = "PFK_INS_ACK_PRIVACY";
    private static final String PFK_INS_ACCESS = "PFK_INS_ACCESS";
    private static final String PFK_INS_GLOBAL_ENABLED  = "PFK_INS_GLOBAL_ENABLED";
    private static final String PFK_INS_CHECK_FOR_UPDATE = "PFK_INS_CHECK_FOR_UPDATE";
    private static final String PFK_INS_SHOW_UPDATE_DIALOG = "PFK_INS_SHOW_UPDATE_DIALOG";

    /**
     * Application context from the latest getInstance call with a non-null Context. It is null
     * until then, and getPrefs, getResources and getDeviceId all dereference it.
     */
    private Context ctx = null;
    private TextToSpeech tts;
    /**
     * Created lazily in getInstance and kept in this static field, so every caller shares it.
     */
    private static GlobalSettings instance = null;
    private static final boolean IS_DEVELOPER = false;

    private GlobalSettings() {
    }

    /**
     * Passing null returns the existing instance without touching its context, which is how
     * isCarMode calls it. Storing the application context means the singleton never keeps a
     * reference to an Activity.
     */
    public static GlobalSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new GlobalSettings();
        }
        if (ctx != null) {
            instance.ctx = ctx.getApplicationContext();
        }
        return instance;
    }

    public Context getContext() {
        return ctx;
    }

    public Resources getResources() {
        return ctx.getResources();
    }

    /**
     * Each call asks PreferenceManager again; the framework hands back the same SharedPreferences
     * object for the same file, so a write made through one call is seen by the next.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public GlobalSettings reset(String key) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.remove(key);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the change; every put overload saves the same way.
        ed.apply();

        return this;
    }

    public GlobalSettings put(String key, String value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(key, value);
        ed.apply();
        return this;
    }

    public GlobalSettings put(String key, boolean value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putBoolean(key, value);
        ed.apply();
        return this;
    }

    public GlobalSettings put(String key, float value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putFloat(key, value);
        ed.apply();
        return this;
    }

    public GlobalSettings put(String key, int value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt(key, value);
        ed.apply();
        return this;
    }

    public GlobalSettings put(String key, long value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putLong(key, value);
        ed.apply();
        return this;
    }

    /**
     * Stored as the object's string form; getJson parses it back.
     */
    public GlobalSettings put(String key, JSONObject value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(key, value.toString());
        ed.apply();
        return this;
    }

    /**
     * Reads a list written by put(String, Vector), stored as a JSON object whose "vector" member
     * is an array of strings. For example, stored text {"vector":["a","b"]} gives [a, b]. A
     * missing key, unparsable text or a missing "vector" member all yield an empty vector, and a
     * JSONException partway through keeps the elements read so far.
     */
    public Vector<String> getVector(String key) {
        Vector<String> vect = new Vector<>();

        JSONObject jObj = getJson(key, null);
        if (jObj != null) {
            try {
                JSONArray jarr = jObj.getJSONArray("vector");
                for (int i = 0; i < jarr.length(); i++) {
                    vect.add(jarr.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vect;
    }

    /**
     * Wraps the list as {"vector":[...]} so getVector can read it back. It returns void, so unlike
     * the other put overloads it cannot be chained.
     */
    public void put(String key, Vector<String> vector) {
        JSONObject jObj = new JSONObject();
        JSONArray jarr = new JSONArray(vector);
        try {
            jObj.put("vector", jarr);
            put(key, jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns defRet both when the key is absent and when the stored text is not a JSON object.
     */
    public JSONObject getJson(String key, JSONObject defRet) {
        String val = getPrefs().getString(key, null);
        if (val == null) {
            return defRet;
        } else {
            try {
                return new JSONObject(val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defRet;
    }


    /**
     * The typed getters return def only when the key is absent; SharedPreferences throws
     * ClassCastException when the key holds a value of another type.
     */
    public String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public float getFloat(String key, float def) {
        return getPrefs().getFloat(key, def);
    }

    public int getInt(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public long getLong(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public boolean isDeveloper() {
        HashSet<String> developerMap = new HashSet<>();
        developerMap.add("ffffffff-c63a-f87c-ffff-ffffc01532d9");
        developerMap.add("00000000-0bde-1111-f9d3-09471fe21405");

        // && short-circuits on IS_DEVELOPER, so getDeviceId is only called when that constant is
        // true.
        if (IS_DEVELOPER && developerMap.contains(getDeviceId().toString()))
            return true;
        return false;
    }

    /**
     * Debug mode needs both the developer check and the "prefDebug" preference to be true.
     */
    public boolean isDebug() {
        return isDeveloper() && getBoolean("prefDebug", false);
    }

    public void setCarMode(boolean b) {
        put("carMode", b);
    }

    public boolean isCarMode() {
        // Goes through getInstance(null), which returns this same singleton without changing its
        // context.
        return GlobalSettings.getInstance(null).getBoolean("carMode", false);
    }

    public TextToSpeech getTts() {
        return tts;
    }

    public void setTts(TextToSpeech tts) {
        this.tts = tts;
    }

    /**
     * Builds a UUID from string hash codes. The high 64 bits come from the hash of ANDROID_ID; the
     * low 64 bits OR the hash of the telephony device id, shifted left by 32, with the hash of the
     * SIM serial. The result is logged on every call.
     */
    public UUID getDeviceId() {
        String tmDevice;
        String androidId = "";
        UUID deviceUuid = new UUID(0, 0);

        try {
            // The "" + concatenation turns a null result into the text "null", so a null value
            // still hashes.
            androidId = "" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            tmDevice = "" + tm.getDeviceId();

            String tmSerial = "" + tm.getSimSerialNumber();

            deviceUuid = new UUID(
                    androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        } catch (Exception e) {
            // If any lookup throws, only the ANDROID_ID hash read so far is kept and the low 64
            // bits are zero.
            deviceUuid = new UUID(androidId.hashCode(), 0);
        }

        Log.d("GlobalSettings", deviceUuid.toString());
        return deviceUuid;
    }

    public void setAccessibility(boolean b) {
        put(PFK_INS_ACCESS, b);
    }

    public boolean getAccessibility() {
        return getBoolean(PFK_INS_ACCESS, false);
    }

    public void setAckPrivacy(boolean b) {
        put(PFK_INS_ACK_PRIVACY, b);
    }

    public boolean getAckPrivacy() {
        return getBoolean(PFK_INS_ACK_PRIVACY, false);
    }

    public void setGlobalEnabled(boolean b) {
        put(PFK_INS_GLOBAL_ENABLED, b);
    }

    public boolean isGlobalEnabled() {
        // Defaults to true, so the feature counts as enabled until it is turned off.
        return getBoolean(PFK_INS_GLOBAL_ENABLED, true);
    }

    public void setNextUpdateCheckedTimestamp(long l) {
        put(PFK_INS_CHECK_FOR_UPDATE, l);
    }

    /**
     * Returns 0 when no timestamp has been stored yet.
     */
    public long getNextUpdateCheckedTimestamp() {
        return getLong(PFK_INS_CHECK_FOR_UPDATE,0);
    }

    public void setShowUpdateDialog(boolean b) {
        put(PFK_INS_SHOW_UPDATE_DIALOG, b);
    }

    public boolean getShowUpdateDialog() {
        return getBoolean(PFK_INS_SHOW_UPDATE_DIALOG,false);
    }
}
