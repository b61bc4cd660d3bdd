@file:JvmName("PassbookConnectorKt")

package de.pridaren.werkself.mobile.android.passbook

/**
 * Same MIME type as the literal in getInstalledPassbookApps.
 */
private const val MIME_TYPE_PK_PASS = "application/vnd.apple.pkpass"
