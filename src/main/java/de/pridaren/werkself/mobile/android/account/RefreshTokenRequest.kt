/*
 * Configures TokenRequest to send the given refresh token with grant type refresh_token.
 */
package de.pridaren.werkself.mobile.android.account

class RefreshTokenRequest(
    apfLoginUrl: String,
    refreshToken: String,
) : TokenRequest(
    apfLoginUrl,
    "refresh_token" to refreshToken,
    "grant_type" to "refresh_token",
    "redirect_uri" to "http://localhost"
)
