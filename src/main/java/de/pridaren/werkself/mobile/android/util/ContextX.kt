/*
 * Builds android.resource URIs for resource IDs and reports whether the app has had no update
 * since it was installed.
 */
package de.pridaren.werkself.mobile.android.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.content.res.Resources
import androidx.annotation.AnyRes

@Suppress("NOTHING_TO_INLINE")
inline fun Context.resourceUri(@AnyRes resourceId: Int): Uri = resources.uri(resourceId)

@Suppress("NOTHING_TO_INLINE")
inline fun Resources.uri(@AnyRes resourceId: Int): Uri = Uri.Builder()
    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    .authority(getResourcePackageName(resourceId))
    .appendPath(getResourceTypeName(resourceId))
    .appendPath(getResourceEntryName(resourceId))
    .build()

inline val Context.isFreshInstallation: Boolean
    get() = packageManager.getPackageInfo(packageName, 0).run { firstInstallTime == lastUpdateTime }
