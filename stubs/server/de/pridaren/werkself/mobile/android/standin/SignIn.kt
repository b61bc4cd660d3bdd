// The stand-in for the servers the app talks to (a plain stand-in; no real backend): the sign-in
// part. It hands out a code for a user of the data set (the login page's part), good once for a
// token pair, and a refresh token good once for a new pair; access tokens expire; profile and id
// token need a live access token. Client credentials are only required to be present: their
// values are not known here.
package de.pridaren.werkself.mobile.android.standin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64

internal class SignIn(private val data: StandInData) {

    private class AccessGrant(val user: StandInData.User, val expires: Instant)

    private val lock = Any()
    private val codes = mutableMapOf<String, StandInData.User>()
    private val accessTokens = mutableMapOf<String, AccessGrant>()
    private val refreshTokens = mutableMapOf<String, StandInData.User>()
    private val random = SecureRandom()

    /** The outcome of a token request: a JSON body and its status. */
    class Answer(val status: Int, val body: JsonObject)

    /** A new code for the data set's user named [firstName] (null for none), good once for a token pair. */
    fun code(firstName: String): String? {
        val user = data.users.firstOrNull { it.firstName == firstName } ?: return null
        return newToken("code").also { code -> synchronized(lock) { codes[code] = user } }
    }

    /**
     * `/token/`: trades an authorization code or a refresh token (each good once) for a new token
     * pair.
     */
    fun token(clientAuthorized: Boolean, form: Map<String, String>, now: Instant): Answer {
        if (!clientAuthorized) return error(401, "invalid_client")
        val user = synchronized(lock) {
            when (form["grant_type"]) {
                "authorization_code" -> form["code"]?.let { codes.remove(it) }
                "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }
                else -> null
            }
        } ?: return error(400, "invalid_grant")
        val access = newToken("at")
        val refresh = newToken("rt")
        val lifetime = Duration.ofMinutes(data.accessTokenMinutes)
        synchronized(lock) {
            accessTokens[access] = AccessGrant(user, now + lifetime)
            refreshTokens[refresh] = user
        }
        return Answer(200, buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", lifetime.seconds)
            put("refresh_token", refresh)
            put("access_token_jwt", jwt(user, now, now + lifetime))
        })
    }

    /** The user whose access token [authorization] carries as `Bearer`, if it is known and live. */
    fun bearer(authorization: String?, now: Instant): StandInData.User? {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: return null
        return synchronized(lock) { accessTokens[token] }?.takeIf { now < it.expires }?.user
    }

    /** `/apf/api/v1/profile/`: the user's profile in the form account/Profile.kt reads. */
    fun profile(user: StandInData.User): JsonObject = buildJsonObject {
        put("contact_id", user.contactId)
        put("email", user.email)
        put("first_name", user.firstName)
        put("last_name", user.lastName)
        putJsonObject("contact") {
            put("age", user.age)
            putJsonArray("customer_group") { user.customerGroup.forEach { add(it) } }
            put("customer_no", user.customerNo)
            put("member_since", user.memberSince)
            put("home_city", user.homeCity)
            put("home_postal_code", user.homePostalCode)
            put("home_street", user.homeStreet)
            put("sex", user.sex)
            put("title", user.title)
            put("accepts_bayer04_infos", user.acceptsInfos)
        }
    }

    /** `/apf/api/v1/idtoken/`: an id token for the user. */
    fun idToken(user: StandInData.User, now: Instant): JsonObject = buildJsonObject {
        put("id_token", jwt(user, now, now + Duration.ofMinutes(data.accessTokenMinutes)))
    }

    /** An unsigned JWT (alg none) naming the user. */
    private fun jwt(user: StandInData.User, issued: Instant, expires: Instant): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JsonObject) = encoder.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        val header = buildJsonObject { put("alg", "none"); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("sub", user.contactId)
            put("email", user.email)
            put("iat", issued.epochSecond)
            put("exp", expires.epochSecond)
        }
        return "${part(header)}.${part(claims)}."
    }

    private fun error(status: Int, code: String) = Answer(status, buildJsonObject { put("error", code) })

    private fun newToken(kind: String): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        return kind + "-" + bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** Whether [authorization] carries Basic client credentials with an id. */
        fun isBasicClient(authorization: String?): Boolean {
            val encoded = authorization?.takeIf { it.startsWith("Basic ") }?.removePrefix("Basic ")?.trim()
                ?: return false
            val decoded = runCatching { String(Base64.getDecoder().decode(encoded), Charsets.UTF_8) }
                .getOrNull() ?: return false
            return decoded.indexOf(':') > 0
        }

        fun html(text: String): String = text
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun page(title: String, body: String): String = """
            |<!DOCTYPE html>
            |<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            |<title>${html(title)}</title></head>
            |<body><h1>${html(title)}</h1>
            |$body
            |</body></html>
            |""".trimMargin()
    }
}
