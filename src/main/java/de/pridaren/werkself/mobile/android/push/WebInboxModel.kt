package de.pridaren.werkself.mobile.android.push

import java.text.SimpleDateFormat
import java.util.Locale

object WebInboxModel {
    /**
     * SimpleDateFormat is not thread-safe, so sharing this instance assumes single-threaded use.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
}
