/*
 * Turns HTML in-app messages flagged with a "squareview" extra into square, aspect-locked content
 * that fits within the screen's shorter side minus 8dp of padding on each side. Display metrics
 * are read fresh from the context on every call, so rotation or density changes take effect. Other
 * messages pass through unchanged.
 */
package de.pridaren.werkself.mobile.android.push

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import com.urbanairship.automation.InAppAutomation
import com.urbanairship.iam.InAppMessage
import com.urbanairship.iam.InAppMessageContentExtender
import com.urbanairship.iam.content.HTML
import com.urbanairship.iam.content.InAppMessageDisplayContent
import kotlin.math.min
import kotlin.math.roundToInt

internal class SquareViewMessageExtender(private val context: Context) : InAppMessageContentExtender {
    private val displayMetrics: DisplayMetrics
        get() = context.resources.displayMetrics

    private val screenSize: Int
        get() {
            val metrics = displayMetrics
            return min(metrics.widthPixels, metrics.heightPixels)
        }

    /**
     * 8dp converted to pixels for the current density and rounded to whole pixels.
     */
    private val padding: Int
        get() = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8F,
            displayMetrics,
        ).roundToInt()

    /**
     * Example: a 1080x2400 screen at density 2.75 gives padding 22 px, so the cap is 1080 - 44 =
     * 1036 px.
     */
    private val displayBasedSize: Long
        get() = (screenSize - (2 * padding)).toLong()

    override fun extend(message: InAppMessage): InAppMessageDisplayContent =
        when (val content = message.displayContent) {
            is InAppMessageDisplayContent.HTMLContent -> {
                if (message.isSquareView) {
                    val displayBasedSize = displayBasedSize
                    // Larger side of the requested size, falling back to the screen-based size
                    val requestedSize = maxOf(
                        content.html.width,
                        content.html.height,
                    ).takeIf { size -> size > 0 } ?: displayBasedSize
                    // With that cap, a requested 1200x800 becomes 1036 and 600x400 becomes 600, so
                    // the square only shrinks to fit and never grows past the larger requested
                    // side.
                    val size = minOf(requestedSize, displayBasedSize)
                    content.copy(
                        html = content.html.copy(
                            width = size,
                            height = size,
                            aspectLock = true,
                        ),
                    )
                } else {
                    content
                }
            }

            else -> content
        }

    /**
     * A missing extras map or key gives null, which never equals "true", so such messages count as
     * not square.
     */
    private val InAppMessage.isSquareView: Boolean
        get() = extras?.get("squareview")?.optString() == "true"
}

fun installSquareViewInAppAutomationMessageExtender(context: Context) {
    // Replaces any content extender set earlier; messages shown before this call are not extended.
    InAppAutomation.shared().inAppMessaging.messageContentExtender =
        SquareViewMessageExtender(
            context = context,
        )
}
