// Stand-in for the push SDK's PrivacyManager: a small working replacement, written from the app's
// calls. The features start as the config options say and are switched by enable/disable; the
// other parts of the stand-in check them before they act.
package com.urbanairship

import java.util.Collections
import java.util.EnumSet

class PrivacyManager internal constructor(initial: Set<Feature>) {

    enum class Feature { IN_APP_AUTOMATION, MESSAGE_CENTER, PUSH, ANALYTICS, TAGS_AND_ATTRIBUTES, CONTACTS }

    /**
     * Changes are lost on restart; the SDK keeps them.
     */
    private val enabled: MutableSet<Feature> =
        Collections.synchronizedSet(EnumSet.noneOf(Feature::class.java).apply { addAll(initial) })

    /** True when every given feature is enabled. */
    fun isEnabled(vararg features: Feature): Boolean = synchronized(enabled) { features.all { it in enabled } }

    fun enable(vararg features: Feature) {
        enabled.addAll(features)
    }

    fun disable(vararg features: Feature) {
        enabled.removeAll(features.toSet())
    }
}
