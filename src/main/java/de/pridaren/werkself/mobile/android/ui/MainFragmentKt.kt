package de.pridaren.werkself.mobile.android.ui

const val DOMAIN_TV_BAYER04_DE = "tv.pridaren.de"

/**
 * Matches the domain itself or any subdomain. For example, "a.tv.pridaren.de" matches, but
 * "xtv.pridaren.de" does not.
 */
fun String.appliesToDomain(domain: String) = this == domain || endsWith(".$domain")
