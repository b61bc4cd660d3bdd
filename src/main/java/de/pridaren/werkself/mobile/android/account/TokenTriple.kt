/*
 * Holds the tokens from one token response, where only the access token is required.
 */
package de.pridaren.werkself.mobile.android.account

data class TokenTriple(
    val access: String,
    val refresh: String?,
    val jwt: String?
)
