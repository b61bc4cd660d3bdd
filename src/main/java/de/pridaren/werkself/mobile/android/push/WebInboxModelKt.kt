@file:JvmName("WebInboxModelKt")

package de.pridaren.werkself.mobile.android.push

import com.urbanairship.messagecenter.Message
import de.pridaren.werkself.mobile.android.util.force
import org.json.JSONObject

/**
 * Builds the JSON shape handed to the web inbox; title, text and imageUrl go through force rather
 * than put.
 */
fun Message.toWebModel(): JSONObject =
    JSONObject()
        .put("id", messageId)
        .force(
            name = "title",
            value = title,
        )
        .force(
            name = "text",
            value = extras.get("InboxText"),
        )
        .force(
            name = "imageUrl",
            value = extras.get("InboxImageUrl"),
        )
        .put("isRead", isRead)
        .put("sentAt", WebInboxModel.dateFormat.format(sentDate))
