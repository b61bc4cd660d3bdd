/*
 * Serves content-provider calls from an in-memory SQLite database of three tables, where the first
 * path segment names the table. Query, update and delete all pass through where, so a path such as
 * events/7 acts on row 7 alone and ignores the caller's selection, while a path without an id uses
 * the selection as given. Insert answers with the new row's id appended to the URI. onCreate
 * registers an account listener that clears the calendars of vanished accounts, and install
 * registers the provider under the calendar authority.
 */
package de.pridaren.werkself.mobile.android.run

import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/**
 * Stand-in for the device's calendar provider, which Robolectric lacks: its calendars, events and
 * reminders tables with the columns the feed library writes, answered as the provider answers a
 * sync adapter (the row named by an id in the path, else the rows the selection picks).
 */
class StandInCalendar : ContentProvider() {
    private val database = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_access_level INTEGER, visible INTEGER, sync_events INTEGER)")
        execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, uid2445 TEXT, hasAlarm INTEGER)")
        // No foreign keys link reminders.event_id to events or events.calendar_id to calendars, so
        // nothing cascades and the account listener deletes from all three tables itself.
        execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
    }

    /**
     * A URI with no path makes first() throw; a segment naming no table fails in SQLite.
     */
    private fun table(uri: Uri) = uri.pathSegments.first()

    /**
     * Query parameters are not path segments, so they never affect the rows picked.
     */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> =
        uri.pathSegments.getOrNull(1)?.let { "_id = ?" to arrayOf(it) } ?: (selection to selectionArgs)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (rows, arguments) = where(uri, selection, selectionArgs)
        return database.query(table(uri), projection, rows, arguments, null, null, sortOrder)
    }

    /**
     * SQLiteDatabase.insert gives -1 on failure, which becomes a null result; clearQuery keeps
     * parameters out of the returned row URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        database.insert(table(uri), null, values).takeIf { it != -1L }
            ?.let { ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), it) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (rows, arguments) = where(uri, selection, selectionArgs)
        return database.update(table(uri), values, rows, arguments)
    }

    /**
     * Deleting an event here leaves its reminders in place.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (rows, arguments) = where(uri, selection, selectionArgs)
        return database.delete(table(uri), rows, arguments)
    }

    /**
     * The null handler delivers on the main thread, and false means the listener runs only on
     * later account changes, not at registration.
     */
    override fun onCreate(): Boolean {
        // as the device's provider does: the calendars of a removed account go, with their events
        AccountManager.get(context).addOnAccountsUpdatedListener({ accounts ->
            database.query("calendars", arrayOf("_id", "account_name", "account_type"), null, null, null, null, null).use { calendars ->
                while (calendars.moveToNext()) {
                    // A calendar with a null account_name never matches an account, so it is
                    // removed too.
                    if (accounts.none { it.name == calendars.getString(1) && it.type == calendars.getString(2) }) {
                        val id = arrayOf(calendars.getString(0))
                        // Reminders go first because their subquery finds events by calendar_id,
                        // which would find none once the events were deleted.
                        database.delete("reminders", "event_id IN (SELECT _id FROM events WHERE calendar_id = ?)", id)
                        database.delete("events", "calendar_id = ?", id)
                        database.delete("calendars", "_id = ?", id)
                    }
                }
            }
        }, null, false)
        return true
    }
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Robolectric creates the provider, runs onCreate and returns the instance.
         */
        fun install(): StandInCalendar = Robolectric.setupContentProvider(StandInCalendar::class.java, CalendarContract.AUTHORITY)
    }
}
