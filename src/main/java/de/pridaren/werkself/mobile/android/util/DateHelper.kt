/*
 * Parses ISO zoned date-time strings into kotlinx Instants and returns null for null or unparsable
 * input.
 */
package de.pridaren.werkself.mobile.android.util

import java.time.ZonedDateTime
import kotlinx.datetime.Instant
import kotlinx.datetime.toKotlinInstant

object DateHelper {

    @Suppress("SwallowedException")
    fun parseISODate(date: String?): Instant? = date
        ?.let { runCatching { ZonedDateTime.parse(it) }.getOrNull()?.toInstant()?.toKotlinInstant() }

}
