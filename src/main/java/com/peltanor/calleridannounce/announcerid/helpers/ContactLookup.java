package com.peltanor.calleridannounce.announcerid.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

public class ContactLookup {

    /**
     * Returns null when isInvalidPhoneNumber returns true for the number, and also when no contact
     * row has a non-empty name.
     */
    public static String getContactName(Context context, String number) {

        if (isInvalidPhoneNumber(number)) {
            return null; // Return null if the phone number is invalid.
        }

        String name = null;

        // Query the PhoneLookup ContentProvider to get the contact name.
        ContentResolver contentResolver = context.getContentResolver();
        // The number is URI-encoded so characters such as '+' or '#' survive as one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
        };

        // Query the content provider and get a cursor of data for display.
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        if (cursor != null) {
            // Walk the rows until a non-empty display name is found.
            while (cursor.moveToNext()) {
                // Get the value in the DISPLAY_NAME column.
                name = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

                if (name != null && !TextUtils.isEmpty(name)) {
                    break;
                }
            }

            // If every row had an empty name, the last value read is returned, which may be empty
            // or null.
            cursor.close();
        }

        return name;
    }

    /**
     * Returns true for null, for fewer than 6 or more than 14 characters, or when any ASCII letter
     * is present. Example: "12345" gives true and "5551234" gives false.
     */
    public static boolean isInvalidPhoneNumber(String number) {
        // Check if the phone number is null or empty, less than 6 characters, greater than 14 characters, or contains any alphabetical characters.
        return number == null || number.length() < 6 || number.length() > 14 || number.matches(".*[a-zA-Z].*");
    }

}
