/*
 * Turns an email data Uri into an EmailContact in two queries. The first reads the contact id,
 * address and display name from the Uri's first row. The second looks up that contact's
 * structured-name row in the Data table to add first and last name. The function returns null only
 * when the first query gives no cursor or no rows. If the second query fails or finds nothing, the
 * contact from the first step is returned without names.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

import de.pridaren.werkself.mobile.android.appframe.Stage

/**
 * Looks up the column by name and returns null for an SQL NULL value, so callers get null rather
 * than a cursor-dependent default.
 */
private fun Cursor.getString(columnName: String): String? {
    val columnIndex = getColumnIndex(columnName)
    return if (isNull(columnIndex)) null else getString(columnIndex)
}

/**
 * No selection or sort order is passed, so only whatever row the provider returns first is used.
 */
@Suppress("SimpleNameInScopeCheck")
fun Uri.extractEmailContact(context: Context): EmailContact? {
    val contactResolver = context.contentResolver
    val contact =
        contactResolver.query(
            this,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.Contacts.DISPLAY_NAME,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                // The labelled return exits the whole function, not just the use block; the cursor
                // is still closed by use.
                return@extractEmailContact null
            }

            // The contact id is read without a null check. Email and display name may each be
            // null.
            EmailContact(
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)),
                email = cursor.getString(ContactsContract.CommonDataKinds.Email.DATA),
                name = cursor.getString(ContactsContract.Contacts.DISPLAY_NAME),
            )
        } ?: return null

    // Any exception from the name lookup is caught here, so a failed lookup never discards the
    // contact already read.
    return runCatching {
        // Restricts rows to the structured-name MIME type for this contact; for contactId 42 the
        // bound argument is "42".
        contactResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ),
            "${ContactsContract.CommonDataKinds.StructuredName.MIMETYPE} = " +
                "'${ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}' AND " +
                "${ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID} = ?",
            arrayOf(
                contact.contactId.toString(),
            ),
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                // A missing name row yields null, which falls through to the plain contact via the
                // elvis at the end.
                return@runCatching null
            }

            // The copy keeps the id, email and display name; either name may stay null.
            contact.copy(
                firstName = cursor.getString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME),
                lastName = cursor.getString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME),
            )
        }
    }.onFailure {
        // Failures are logged only in pre-production stages; in every stage the result still falls
        // back to the plain contact.
        if (Stage.CURRENT.isPreProduction) {
            Log.i("EmailContactExtraction", "Could not query details", it)
        }
    }.getOrNull() ?: contact
}
