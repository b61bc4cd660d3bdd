/*
 * Parses a JSON app suggestion into an AppSuggestion and carries it across Parcel boundaries.
 * toAppSuggestion turns url, icon and a title array of lang/value entries into a map, and returns
 * null instead of throwing on any missing key. writeToParcel and createFromParcel must keep the
 * same field order, and localizedTitle falls back to fallbackTitle.
 */
package de.pridaren.werkself.mobile.android.passbook

import android.os.Parcel
import android.os.Parcelable
import de.pridaren.werkself.mobile.android.language.Language
import org.json.JSONObject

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

            // The first entry is the default fallback, and a later entry flagged fallback replaces
            // it, so the last flagged entry wins. For example, [en, de(fallback)] yields the de
            // value.
            if (index == 0 || titleTranslationObject.optBoolean("fallback")) {
                fallbackTitle = titleBcp47Value
            }

            titlesMap[titleBcp47Lang] = titleBcp47Value
        }

        // An empty title array leaves fallbackTitle null, so the !! throws and the catch returns
        // null.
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

data class AppSuggestion(
    val url: String,
    val icon: String,
    val fallbackTitle: String,
    val localizedTitles: Map<String, String>
) : Parcelable {
    /**
     * Looks up only the locale's bare language code, so for German "de" matches and an entry keyed
     * "de-DE" never does.
     */
    fun localizedTitle(language: Language): String =
        localizedTitles[language.locale.language] ?: fallbackTitle

    override fun describeContents(): Int =
        0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(icon)
        dest.writeString(fallbackTitle)

        // The count precedes the pairs so that createFromParcel knows how many pairs to read.
        dest.writeInt(localizedTitles.size)

        for ((language, title) in localizedTitles) {
            dest.writeString(language)
            dest.writeString(title)
        }
    }

    companion object CREATOR : Parcelable.Creator<AppSuggestion> {

        override fun createFromParcel(parcel: Parcel): AppSuggestion {
            val url = parcel.readString()!!
            val icon = parcel.readString()!!
            val fallbackTitle = parcel.readString()!!

            val localizedTitles = mutableMapOf<String, String>()

            val localizedTitlesSize = parcel.readInt()

            repeat(localizedTitlesSize) {
                val language = parcel.readString()!!
                val title = parcel.readString()!!
                localizedTitles[language] = title
            }

            return AppSuggestion(
                url = url,
                icon = icon,
                fallbackTitle = fallbackTitle,
                localizedTitles = localizedTitles
            )
        }

        override fun newArray(size: Int): Array<AppSuggestion?> =
            arrayOfNulls(size)
    }
}
