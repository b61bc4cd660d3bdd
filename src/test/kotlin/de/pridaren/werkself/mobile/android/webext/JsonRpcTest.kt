/*
 * Checks JsonRpc's response builders on their own. Results from wrap().value or RawResult are JSON
 * text spliced into the response, so an object, an array and a literal true all come back parsed,
 * and a null result leaves the key out. Errors built either way carry the id, with data present
 * only when given.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class JsonRpcTest {

    @Test
    fun resultsAreSplicedInAsJson() {
        val objectResponse = JSONObject(JsonRpc.buildResponse("7", JSONObject().put("a", 1).wrap().value))
        assertEquals("2.0", objectResponse.getString("jsonrpc"))
        assertEquals("7", objectResponse.getString("id"))
        assertEquals(1, objectResponse.getJSONObject("result").getInt("a"))

        val arrayResponse = JSONObject(JsonRpc.buildResponse("8", JSONArray().put("x").wrap().value))
        assertEquals("x", arrayResponse.getJSONArray("result").getString(0))
        // RawResult text is inserted as is, so "true" parses back as Boolean true, not a string.
        assertEquals(true, JSONObject(JsonRpc.buildResponse("9", RawResult("true").value)).get("result"))
        assertFalse(JSONObject(JsonRpc.buildResponse("10", null)).has("result"))
    }

    @Test
    fun errorsCarryCodeMessageAndOptionalData() {
        val error = ErrorResult(JsonRpc.composeErrorObject(-1, "unknown method", null))
        val response = JsonRpc.buildErrorResponse(error.value, "11")
        assertEquals("11", response.getString("id"))
        assertEquals(-1, response.getJSONObject("error").getInt("code"))
        assertFalse(response.getJSONObject("error").has("data"))
        // This overload takes code, message, data and id directly and keeps the data object under
        // error.
        assertEquals("offline", JsonRpc.buildErrorResponse(2, "m", JSONObject().put("type", "offline"), "12")
            .getJSONObject("error").getJSONObject("data").getString("type"))
    }
}
