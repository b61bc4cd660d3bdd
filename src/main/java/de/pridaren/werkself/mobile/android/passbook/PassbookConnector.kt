/*
 * Detects apps able to open pkpass files and hands a base64 pass to one of them. storePkPassUrl
 * strips a data URI prefix, decodes the rest, writes it under the cache's pkpass folder and starts
 * a view intent whose FileProvider URI grants read access. hasCompatibleApp asks the package
 * manager which activities resolve a view intent with the pkpass MIME type.
 */
package de.pridaren.werkself.mobile.android.passbook

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.util.Base64

import androidx.core.content.FileProvider

import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.util.pump

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

/**
 * The MIME type getInstalledPassbookApps queries pass apps by.
 */
internal const val MIME_TYPE_PK_PASS = "application/vnd.apple.pkpass"

object PassbookConnector {
    fun hasCompatibleApp(): Boolean =
        getInstalledPassbookApps().isNotEmpty()

    @Throws(IOException::class)
    fun storePkPassUrl(activity: Activity, filename: String, base64Data: String) {
        // Input without the prefix passes through unchanged, because removePrefix only removes an
        // exact leading match.
        storePkPass(activity, filename, base64Data.stripBase64DataUriPrefix())
    }

    @Throws(IOException::class)
    private fun storePkPass(activity: Activity, filename: String, base64Data: String) {
        val dir = File(activity.cacheDir, "pkpass")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // A file of the same name is truncated as soon as the stream opens, before decoding
        // starts.
        val file = File(dir, filename)
        file.outputStream().use { fileOutputStream ->
            ByteArrayInputStream(Base64.decode(base64Data, Base64.DEFAULT))
                .use { base64ByteArrayInputStream ->
                    fileOutputStream.pump(base64ByteArrayInputStream)
                }
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must belong to a FileProvider whose paths cover this cache folder, or
        // getUriForFile throws IllegalArgumentException.
        intent.data = FileProvider.getUriForFile(
            activity,
            "de.pridaren.newone.fileprovider.pkpass",
            file
        )
        // Without this grant the receiving app cannot read the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // This throws ActivityNotFoundException when no app handles the intent, which
        // hasCompatibleApp can check beforehand.
        activity.startActivity(intent)
    }

    private fun getInstalledPassbookApps(): List<ResolveInfo> {
        val packageManager = Bayer04Application.INSTANCE.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse("content://ticket.pkpass"), MIME_TYPE_PK_PASS)
        // Tiramisu replaced the int flags overload with ResolveInfoFlags, and 0 adds no extra
        // flags in either branch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            @Suppress("deprecation")
            packageManager.queryIntentActivities(intent, 0)
        }
    }
}
