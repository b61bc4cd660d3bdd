/*
 * Keeps one process-wide set of widget repositories. A single settings repository, built with a
 * base URL and the app's language manager, is shared by the standings and schedule repositories.
 * The holder is created lazily by the first access to widgetRepositoryHolder.
 */
package de.pridaren.werkself.mobile.android.widget

import android.content.Context

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleRepository
import de.pridaren.werkself.mobile.android.widget.table.StandingsRepository

import java.util.concurrent.atomic.AtomicReference

class RepositoryHolder private constructor(context: Context) {
    private val languageManager: LanguageManager =
        context.asBayer04App.languageManager
    /**
     * apiBaseUrl is the result of cant on a fixed string, using a PreddleCanter built from the
     * app_id string; only SettingsRepository receives it.
     */
    private val apiBaseUrl = PreddleCanter(context.getString(R.string.app_id))
        .cant("2a150d15010a1b631201125c09140a001c72555701171f553c0c")
    private val settingsRepository =
        SettingsRepository(context, apiBaseUrl, languageManager)
    val standingsRepository = StandingsRepository(
        context, languageManager, settingsRepository
    )
    val scheduleRepository = ScheduleRepository(
        context, languageManager, settingsRepository
    )

    companion object {
        private val singleton = AtomicReference<RepositoryHolder>()

        // The context of the first successful call builds the holder. Once the reference is
        // non-null it never changes, so later calls return that instance and ignore their own
        // context.
        val Context.widgetRepositoryHolder: RepositoryHolder
            get() = singleton.updateAndGet { instance ->
                instance ?: RepositoryHolder(this)
            }
    }
}
