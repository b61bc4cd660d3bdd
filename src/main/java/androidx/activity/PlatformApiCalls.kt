/*
 * Forwards each call to an Android framework constructor, property, setter or cast and adds no
 * logic of its own. Every function is @JvmStatic, so Java code can call them as static methods on
 * PlatformApiCalls without going through INSTANCE.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object PlatformApiCalls {
    @JvmStatic
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
    @JvmStatic
    fun createJobWorkItem(intent: Intent): JobWorkItem = JobWorkItem(intent)
    @JvmStatic
    fun createShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder = ShortcutInfo.Builder(context, id)
    /**
     * sessionInfo may be null and is passed to the MediaSession constructor unchanged.
     */
    @JvmStatic
    fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession = MediaSession(context, tag, sessionInfo)
    @JvmStatic
    fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException = InspectionCompanion.UninitializedPropertyMapException()
    @JvmStatic
    fun markReferenced() {}
    /**
     * A null receiver yields null, and a non-null object that is not an OnBackInvokedCallback
     * throws ClassCastException.
     */
    @JvmStatic
    fun castOnBackInvokedCallback(receiver: Any?): OnBackInvokedCallback? = receiver as OnBackInvokedCallback?
    @JvmStatic
    fun getBackInvokedDispatcher(receiver: ComponentDialog): OnBackInvokedDispatcher = receiver.onBackInvokedDispatcher

    /**
     * The value is written straight into the Configuration with no range check, so the caller must
     * pass a valid color mode constant.
     */
    @JvmStatic
    fun setColorMode(receiver: Configuration, `value`: Int) {
        receiver.colorMode = `value`
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(receiver: WindowManager.LayoutParams, `value`: Int) {
        receiver.layoutInDisplayCutoutMode = `value`
    }

}
