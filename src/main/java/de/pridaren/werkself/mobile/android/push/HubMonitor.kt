package de.pridaren.werkself.mobile.android.push

import android.net.Uri
import kotlin.properties.Delegates

/**
 * A helper to map urls of the Werkself web page to active hubs.
 *
 * @property hub The current hub as determined by the last [HubMonitor.update].
 */
class HubMonitor(val changeListener: (Hub) -> Unit = {}) {
    // Fires the listener only on an actual change to a non-null hub, so repeated updates with the
    // same hub stay silent.
    private var currentHub by Delegates.observable<Hub?>(null) { _, oldValue, newValue ->
        if (oldValue != newValue && newValue != null) {
            changeListener(newValue)
        }
    }
    private val regularHubs = Hub.values().filter { it.filter == null }.associateBy { it.tag }
    private val specialHubs = Hub.values().mapNotNull { hub -> hub.filter?.let { Pair(it, hub) } }

    val hub: Hub?
        get() = currentHub

    /**
     * Update the hub based on the given URL.
     */
    fun update(url: String) {
        val path = Uri.parse(url).pathSegments
        val regularHub = path.getOrNull(1)?.let { regularHubs[it] }
        // Regular hubs are looked up by the second path segment, e.g. "/de/news/x" gives NEWS;
        // filters are tried in enum order only when that fails.
        val hub = regularHub ?: specialHubs.firstOrNull { it.first(url) }?.second
        // URLs matching no hub keep the previous hub instead of clearing it.
        hub?.let { currentHub = it }
    }
}
