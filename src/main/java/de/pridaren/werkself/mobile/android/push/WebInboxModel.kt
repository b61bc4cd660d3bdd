/*
 * Builds the JSON object the web inbox receives for each message center message, with the sent
 * time as formatted local-time text.
 */
package de.pridaren.werkself.mobile.android.push

import com.urbanairship.messagecenter.Message
import de.pridaren.werkself.mobile.android.util.force
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object WebInboxModel {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
     * threads at once.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
}

fun Message.toWebModel(): JSONObject =
    JSONObject()
        .put("id", messageId)
        .force(
            key = "title",
            value = title,
        )
        .force(
            key = "text",
            value = extras.get("InboxText"),
        )
        .force(
            key = "imageUrl",
            value = extras.get("InboxImageUrl"),
        )
        .put("isRead", isRead)
        .put("sentAt", WebInboxModel.dateFormat.format(sentDate))
