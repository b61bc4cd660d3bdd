// Stand-in for the push SDK's start-up hook: a small working replacement, written from the app's
// calls. Declared in the app's manifest, so the system creates it when the app process starts
// (before Application.onCreate), and its onCreate takes off with the app's Autopilot.
package com.urbanairship

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class StandInTakeoffProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        UAirship.takeOff(requireNotNull(context))
        return true
    }

    // It serves no data.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
