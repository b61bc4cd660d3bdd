package de.pridaren.werkself.mobile.android.account

/**
 * Exchanges the authorization code from the login redirect for tokens, sending the same localhost
 * redirect URI the login page was opened with.
 */
class InitialTokenRequest(
    apfLoginUrl: String,
    code: String,
) : TokenRequest(
    apfLoginUrl,
    "code" to code,
    "grant_type" to "authorization_code",
    "redirect_uri" to "http://localhost"
)
