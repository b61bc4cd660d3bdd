package de.pridaren.werkself.mobile.android.run

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

/**
 * Stand-in for the device's contacts provider, which Robolectric lacks: the data rows (e-mail and
 * name) of the contacts the launcher adds, answered for a picked row and for queries of the data
 * table as the provider answers them.
 */
class StandInContacts : ContentProvider() {
    private val database = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT)")
    }
    /**
     * Contact ids handed out by add, counting from 1.
     */
    private var contacts = 0L

    /** Adds a contact with [name] (given name, then family name) and [email]; returns its e-mail row. */
    fun add(name: String, email: String): Uri {
        val contactId = ++contacts
        fun row(mimeType: String, vararg columns: Pair<String, String>) = database.insert("data", null, ContentValues().apply {
            put("contact_id", contactId)
            put("mimetype", mimeType)
            put("display_name", name)
            columns.forEach { (column, value) -> put(column, value) }
        })
        // The name is split at its first space, so "Anna Schmidt" gives given name Anna and family
        // name Schmidt. A name without a space gets an empty family name.
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to name.substringBefore(' '), StructuredName.FAMILY_NAME to name.substringAfter(' ', ""))
        // The returned address ends in the e-mail row's _id, which query looks up.
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row(Email.CONTENT_ITEM_TYPE, Email.DATA to email))
    }

    /**
     * A numeric last segment is a row id and overrides any selection. Otherwise the selection runs
     * over the whole data table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        if (uri.lastPathSegment?.toLongOrNull() != null) database.query("data", projection, "_id = ?", arrayOf(uri.lastPathSegment), null, null, sortOrder)
        else database.query("data", projection, selection, selectionArgs, null, null, sortOrder)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are refused: contacts enter only through add.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun install(): StandInContacts = Robolectric.setupContentProvider(StandInContacts::class.java, ContactsContract.AUTHORITY)
    }
}
