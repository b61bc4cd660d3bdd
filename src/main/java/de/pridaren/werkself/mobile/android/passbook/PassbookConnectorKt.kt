@file:JvmName("PassbookConnectorKt")

package de.pridaren.werkself.mobile.android.passbook

/**
 * The MIME type getInstalledPassbookApps queries pass apps by.
 */
internal const val MIME_TYPE_PK_PASS = "application/vnd.apple.pkpass"
