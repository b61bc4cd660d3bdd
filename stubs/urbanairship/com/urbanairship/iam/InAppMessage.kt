// Stand-in for the push SDK's InAppMessage, InAppMessagingInterface and
// InAppMessageContentExtender: a small working replacement, written from the app's calls.
package com.urbanairship.iam

import com.urbanairship.iam.content.InAppMessageDisplayContent
import com.urbanairship.json.JsonMap

class InAppMessage internal constructor(
    val displayContent: InAppMessageDisplayContent,
    val extras: JsonMap?,
)

interface InAppMessagingInterface {
    /** Changes a message's content before it is shown. */
    var messageContentExtender: InAppMessageContentExtender?
}

fun interface InAppMessageContentExtender {
    fun extend(message: InAppMessage): InAppMessageDisplayContent
}
