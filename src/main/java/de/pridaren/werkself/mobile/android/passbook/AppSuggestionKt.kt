@file:JvmName("AppSuggestionKt")

package de.pridaren.werkself.mobile.android.passbook

import org.json.JSONObject

/**
 * Returns null instead of throwing on any missing key, wrong type or empty title array.
 */
fun JSONObject.toAppSuggestion(): AppSuggestion? {
    return try {
        val url = getString("url")
        val icon = getString("icon")
        val title = getJSONArray("title")

        val titlesMap = mutableMapOf<String, String>()
        var fallbackTitle: String? = null

        for (index in 0 until title.length()) {
            val titleTranslationObject = title.getJSONObject(index)
            val titleBcp47Lang = titleTranslationObject.getString("lang")
            val titleBcp47Value = titleTranslationObject.getString("value")

            // The first entry is the default fallback; a later entry flagged "fallback" overrides
            // it, so the last flagged entry wins.
            if (index == 0 || titleTranslationObject.optBoolean("fallback")) {
                fallbackTitle = titleBcp47Value
            }

            // A repeated lang keeps the value of its last entry.
            titlesMap[titleBcp47Lang] = titleBcp47Value
        }

        AppSuggestion(
            url = url,
            icon = icon,
            fallbackTitle = fallbackTitle!!,
            localizedTitles = titlesMap
        )
    } catch (ignored: Throwable) {
        null
    }
}
