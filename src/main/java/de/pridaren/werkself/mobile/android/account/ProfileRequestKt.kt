@file:JvmName("ProfileRequestKt")

package de.pridaren.werkself.mobile.android.account

/**
 * Shared prefix of the profile and id token endpoint URLs, appended to the base URL.
 */
const val APF_API_PATH = "/apf/api/v1"
