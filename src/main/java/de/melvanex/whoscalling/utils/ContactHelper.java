/*
 * Looks up people in the contacts provider in two ways. The list method walks all matching
 * contacts and gathers id, display name, given and family name and phone numbers, with two extra
 * queries per contact. The name method resolves a caller's number or display name to one contact,
 * applies its stored settings and formats the name by the chosen format index. Per-contact
 * settings are JSON objects in GlobalSettings under the key prefix plus the contact id. Every
 * cursor is closed in a finally block, and null strings from the provider become "", so callers
 * can test isEmpty.
 */
package de.melvanex.whoscalling.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import de.melvanex.whoscalling.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads contacts from the system's contacts provider, builds the name to speak for a sender and
 * keeps the per-contact custom information in GlobalSettings.
 */
public class ContactHelper {

    // Indices into R.array.name_formats.
    private static final int NAME_FORMAT_GIVEN = 0;
    private static final int NAME_FORMAT_FAMILY = 1;
    private static final int NAME_FORMAT_GIVEN_FAMILY = 2;
    private static final int NAME_FORMAT_FAMILY_GIVEN = 3;

    /**
     * The contact id is appended to this prefix, e.g. contact 42 is stored under the prefix
     * followed by 42.
     */
    private static final String CUSTOM_INFO_KEY = "contactCustomInfo_";
    private static final String JSON_CUSTOM_NAME = "customName";
    private static final String JSON_USE_CUSTOM_NAME = "useCustomName";
    private static final String JSON_IS_ACTIVE = "isActive";

    /**
     * Used by the list query and the settings storage; the name lookup uses its own ctx argument
     * instead.
     */
    private Context context;

    public static class ContactInformation {
        private long contactId;
        private String displayName;
        private String givenName;
        private String familyName;
        /**
         * Null for contacts built by findContact, which reads only id and display name.
         */
        private List<String> phoneNumber;

        ContactInformation(long contactId, String displayName, String givenName, String familyName,
                List<String> phoneNumber) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.givenName = givenName;
            this.familyName = familyName;
            this.phoneNumber = phoneNumber;
        }

        public long getContactId() {
            return contactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public List<String> getPhoneNumber() {
            return phoneNumber;
        }
    }

    /**
     * Defaults are those of a contact that was never edited.
     */
    public static class ContactCustomInformation {
        /**
         * Spoken only when useCustomName is true and this is not empty.
         */
        public String customName = "";
        public boolean useCustomName = false;
        /**
         * false makes GetContactName return "" for this contact.
         */
        public boolean isActive = true;
    }

    public ContactHelper(Context context) {
        this.context = context;
    }

    /**
     * Contacts whose display name contains filter ("" gives all), sorted by display name.
     */
    public List<ContactInformation> GetContactName(String filter) {
        List<ContactInformation> contacts = new ArrayList<ContactInformation>();
        ContentResolver cr = context.getContentResolver();

        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(filter)) {
            // The filter is passed as a bound argument, so quotes need no escaping; % and _ inside
            // it still act as LIKE wildcards.
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[] { "%" + filter + "%" };
        }

        // The sortOrder argument orders the rows by display name.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor == null) {
            // A null cursor yields an empty list instead of throwing.
            return contacts;
        }

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String displayName = nonNull(cursor.getString(1));
                // Two further queries per contact, so the cost grows with the number of matches.
                String[] names = getStructuredName(cr, id);
                contacts.add(new ContactInformation(id, displayName, names[0], names[1],
                        getPhoneNumbers(cr, id)));
            }
        } finally {
            cursor.close();
        }

        return contacts;
    }

    /**
     * The name to speak for from, a phone number or a contact's display name. "" when no contact
     * matches or the contact is set inactive.
     */
    public String GetContactName(Context ctx, String from, int nameFormat) {
        // from is URL-encoded before it is appended to the PhoneLookup filter URI, so characters
        // such as + or spaces survive in the path.
        ContentResolver cr = ctx.getContentResolver();

        // First as a phone number, else as a display name.
        ContactInformation contact = findContact(cr,
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(from)), null, null);
        if (contact == null) {
            // Reached only when the number lookup finds nothing; from must equal a display name
            // exactly, and with several matches the first row wins.
            contact = findContact(cr, ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { from });
        }
        if (contact == null) {
            return "";
        }
        long contactId = contact.getContactId();
        String displayName = contact.getDisplayName();

        // Stored settings are checked before any formatting, so an inactive contact never reaches
        // the name formats.
        ContactCustomInformation customInfo = getCustomInfo(contactId);
        if (!customInfo.isActive) {
            return "";
        }
        // useCustomName with an empty custom name falls through to the normal format.
        if (customInfo.useCustomName && !TextUtils.isEmpty(customInfo.customName)) {
            return customInfo.customName;
        }

        String[] names = getStructuredName(cr, contactId);
        String given = names[0];
        String family = names[1];

        // A missing part falls back to the display name.
        switch (nameFormat) {
        case NAME_FORMAT_GIVEN:
            return given.isEmpty() ? displayName : given;
        case NAME_FORMAT_FAMILY:
            return family.isEmpty() ? displayName : family;
        case NAME_FORMAT_GIVEN_FAMILY:
            // E.g. given A and family B give "A B"; if either part is missing the display name is
            // used.
            return (given.isEmpty() || family.isEmpty()) ? displayName : given + " " + family;
        case NAME_FORMAT_FAMILY_GIVEN:
            return (given.isEmpty() || family.isEmpty()) ? displayName : family + " " + given;
        default:
            // Any other index, e.g. one outside 0 to 3, falls back to the display name.
            return displayName;
        }
    }

    public ContactCustomInformation getCustomInfo(long contactId) {
        ContactCustomInformation info = new ContactCustomInformation();
        // No stored entry leaves all defaults of ContactCustomInformation.
        JSONObject json = GlobalSettings.getInstance(context).getJson(CUSTOM_INFO_KEY + contactId, null);
        if (json != null) {
            // Each key is read with its own default, so an entry that lacks a key still loads.
            info.customName = json.optString(JSON_CUSTOM_NAME, "");
            info.useCustomName = json.optBoolean(JSON_USE_CUSTOM_NAME, false);
            info.isActive = json.optBoolean(JSON_IS_ACTIVE, true);
        }
        return info;
    }

    public void setCustomInfo(long contactId, ContactCustomInformation info) {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CUSTOM_NAME, info.customName);
            json.put(JSON_USE_CUSTOM_NAME, info.useCustomName);
            json.put(JSON_IS_ACTIVE, info.isActive);
            // Replaces the whole entry; all three fields are always written together.
            GlobalSettings.getInstance(context).put(CUSTOM_INFO_KEY + contactId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spaces the digits of a phone number, e.g. "+49 171-23" gives "+ 4 9 1 7 1 2 3", so TTS
     * speaks them one by one. Any other text is returned unchanged.
     */
    public static String phoneNumberToTts(String str) {
        // The first pattern allows only an optional leading +, digits, spaces and ( ) / . -; the
        // second needs at least one digit, so text such as "--" is returned as it is.
        if (!str.matches("\\+?[0-9 ()/.-]+") || !str.matches(".*[0-9].*")) {
            return str;
        }

        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // Character.isDigit also accepts non-ASCII digits, but the patterns above have already
            // limited the input to 0-9.
            if (c == '+' || Character.isDigit(c)) {
                // No space goes before the first kept character, so the result has no leading
                // blank.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Id and display name of the first contact the query finds (PhoneLookup and Contacts name
     * these columns alike), or null.
     */
    private ContactInformation findContact(ContentResolver cr, Uri uri, String selection, String[] selectionArgs) {
        // No sort order is given, so the provider decides which contact comes first among several.
        Cursor cursor = cr.query(uri,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Given and family name stay "" and the numbers null; GetContactName queries the names
            // separately.
            return new ContactInformation(cursor.getLong(0), nonNull(cursor.getString(1)), "", "", null);
        } finally {
            cursor.close();
        }
    }

    /**
     * Given and family name of a contact, "" where missing.
     */
    private String[] getStructuredName(ContentResolver cr, long contactId) {
        String[] names = new String[] { "", "" };
        // Only the contact's StructuredName data rows are selected; with several such rows the
        // first one is used.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { String.valueOf(contactId),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                null);
        if (cursor == null) {
            return names;
        }
        try {
            if (cursor.moveToFirst()) {
                names[0] = nonNull(cursor.getString(0));
                names[1] = nonNull(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private List<String> getPhoneNumbers(ContentResolver cr, long contactId) {
        List<String> numbers = new ArrayList<String>();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { String.valueOf(contactId) }, null);
        if (cursor == null) {
            return numbers;
        }
        try {
            while (cursor.moveToNext()) {
                // A row with a null number still adds "", keeping one entry per row.
                numbers.add(nonNull(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    private static String nonNull(String str) {
        return str == null ? "" : str;
    }
}
