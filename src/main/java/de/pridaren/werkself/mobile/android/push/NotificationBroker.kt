/*
 * Keeps the Airship SDK in step with app state: channel tags for login, language, stadium
 * presence, push topics and customer groups, plus contact identity and attributes, privacy
 * consent, and reading, opening and deleting inbox messages. onAirshipReady runs once Airship is
 * ready. It attaches the consent callback, sets the initial state tags, and installs the deep link
 * handler, a notification provider with custom sounds, a sound channel, the message center
 * listener, and a live update handler that forwards game update content to LiveUpdateService.
 * Every tag change goes through the private editTags extension, which commits and, in
 * pre-production, logs. The push-enabled flag and the pending-initialization flag persist in
 * shared preferences, and push tags stay unwritable until initializePushTags succeeds once while
 * consented.
 */
package de.pridaren.werkself.mobile.android.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log

import androidx.core.app.NotificationCompat

import com.urbanairship.PrivacyManager
import com.urbanairship.UAirship
import com.urbanairship.automation.InAppAutomation
import com.urbanairship.channel.AirshipChannel
import com.urbanairship.channel.AttributeEditor
import com.urbanairship.channel.TagEditor
import com.urbanairship.json.JsonException
import com.urbanairship.json.jsonMapOf
import com.urbanairship.liveupdate.LiveUpdate
import com.urbanairship.liveupdate.LiveUpdateEvent
import com.urbanairship.liveupdate.LiveUpdateManager
import com.urbanairship.liveupdate.LiveUpdateResult
import com.urbanairship.liveupdate.SuspendLiveUpdateCustomHandler
import com.urbanairship.messagecenter.Message
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.push.NotificationListener
import com.urbanairship.push.notifications.AirshipNotificationProvider
import com.urbanairship.push.notifications.NotificationArguments
import com.urbanairship.push.notifications.NotificationChannelCompat

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.Profile
import de.pridaren.werkself.mobile.android.account.UserCustomizationRepository
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteUpdateContent
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.liveupdate.LiveUpdateService
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.resourceUri
import de.pridaren.werkself.mobile.android.util.toJSONArray

import kotlinx.serialization.json.Json

import org.json.JSONArray

/**
 * NOTE: Any attempt to interact with (CRUD actions) inbox messages
 * triggers unpredictable inbox listener refresh calls. However the [MessageCenterMonitor]
 * attempts to compensate. It can be attached to any inbox screen that must be kept in sync.
 */
object NotificationBroker {

    private const val TAG = "NotificationBroker"

    /**
     * Applies the caller's edits to the given editor and then commits them with apply(); both
     * strategies below end with this commit.
     */
    private val simpleTagUpdater: (TagEditor, (TagEditor) -> Unit) -> Unit = { editor, update ->
        update(editor)
        editor.apply()
    }

    /**
     * Chosen once, when the object initializes, from Stage.CURRENT: pre-production builds wrap the
     * commit with logging of the channel tags read before and after it, and other builds only
     * commit.
     */
    private val channelTagsUpdateStrategy: (TagEditor, (TagEditor) -> Unit) -> Unit =
        if (Stage.CURRENT.isPreProduction) { editor, update ->
            val beforeTags = channel.tags
            simpleTagUpdater(editor, update)
            val afterTags = channel.tags
            if (beforeTags != afterTags) {
                Log.i(TAG, "Channel tags update\nfrom\t${beforeTags}\nto\t\t${afterTags}")
            } else {
                Log.i(TAG, "Channel tags update without changes:\n\t\t${afterTags}")
            }
            // updateLanguageTag adds a "language_" tag only when Language.multiLanguage is set, so
            // without multi-language this debug line appears on every pre-production tag update.
            if (afterTags.none { it.startsWith(TAG_PREFIX_LANGUAGE) }) {
                Log.d(TAG, "Channel tags update lacking language tag")
            }
        } else {
            simpleTagUpdater
        }

    /**
     * Takes a lambda receiver, so call sites with a lambda resolve here rather than to the
     * channel's own editTags(). It opens a TagEditor and routes it through
     * channelTagsUpdateStrategy, so every tag change in this object is committed, and in
     * pre-production logged, in one place.
     */
    private fun AirshipChannel.editTags(
        update: TagEditor.() -> Unit,
    ) = channelTagsUpdateStrategy(editTags(), update)

    /* push related shared preferences */

    private val sharedPreferences = Bayer04Application.INSTANCE.getSharedPreferences("notificationBroker.prefs", Context.MODE_PRIVATE)

    /**
     * Persisted flag that is true on first start and cleared only by initializePushTags; while it
     * is true, the pushTags setter ignores writes.
     */
    var pushTagInitializationPending by sharedPreferences.boolean("initializationPending", true)

    /**
     * Persisted user choice that defaults to true; the lambda handed to the delegate sets
     * Airship's userNotificationsEnabled to true only when the value equals true.
     */
    var isPushEnabled by sharedPreferences.boolean("pushEnabled", true) { pushManager.userNotificationsEnabled = it == true }

    /**
     * Created lazily on first access, from Airship's application context.
     */
    val postNotificationsPermissionManager by lazy { applicationContext.createPostNotificationsPermissionManager() }

    /* /////////////////// */

    internal val customSounds = mapOf(
        "loewe.mp3" to R.raw.loewe,
    )

    /**
     * Synchronized so that replacing the field and registering it with pushManager happen
     * together; onAirshipReady, also synchronized, registers whatever this field holds.
     */
    @Synchronized
    private fun setNotificationListener(value: NotificationListener) {
        notificationListener = value
        pushManager.setNotificationListener(notificationListener)
    }

    /**
     * Initial listener; onAirshipReady registers the listener stored here at the time it runs.
     */
    private var notificationListener: NotificationListener = BaseNotificationListener()

    /**
     * The features that together count as consent: they are enabled and disabled as one group.
     */
    val privacyManagerFeatures = arrayOf(
        PrivacyManager.Feature.IN_APP_AUTOMATION,
        PrivacyManager.Feature.MESSAGE_CENTER,
        PrivacyManager.Feature.PUSH,
        PrivacyManager.Feature.ANALYTICS,
        PrivacyManager.Feature.TAGS_AND_ATTRIBUTES,
        PrivacyManager.Feature.CONTACTS
    )

    /**
     * True only when every feature in privacyManagerFeatures is enabled, so a partly enabled set
     * counts as not consented.
     */
    private fun isConsented() = privacyManager.isEnabled(*privacyManagerFeatures)

    /**
     * Called by the consent repository once onAirshipReady has attached it. The features change
     * only when the requested state differs from isConsented(); for example, partly enabled
     * features with consented=true enable the whole group. The remaining steps run on every call.
     */
    internal fun applyConsentedServices(consented: Boolean) {
        if (consented != isConsented()) {
            if (consented) {
                privacyManager.enable(*privacyManagerFeatures)
                Log.d(TAG, "Airship consent enabled")
            } else {
                privacyManager.disable(*privacyManagerFeatures)
                Log.d(TAG, "Airship consent disabled")
            }
        }
        // Notifications need both consent and the stored user choice: consented=true with
        // isPushEnabled=false keeps them off.
        pushManager.userNotificationsEnabled = consented && isPushEnabled
        InAppAutomation.shared().isPaused = !consented
        val application = Bayer04Application.INSTANCE
        // The geofencing consent is set on the main thread through the application's handler, so
        // it can take effect after this call returns.
        application.mainHandler.post {
            application.geofencing.consented = consented
        }
    }

    /**
     * Held in memory only. Each assignment rewrites the in-stadium channel tag, and
     * updateInBayarenaTag reads this value as its default.
     */
    var userInBayarena = false
        set(value) {
            field = value
            channel.editTags { updateInBayarenaTag(value) }
        }

    /**
     * Set by an inbox screen. The inbox operations below add the ids they touch to its
     * updatedMessageIds; when it is null, nothing is recorded.
     */
    var messageCenterMonitor: MessageCenterMonitor? = null

    /**
     * Each hub reported by the monitor is tracked as an Airship analytics screen named by its tag,
     * and is also logged in pre-production.
     */
    val hubMonitor = HubMonitor { hub ->
        if (Stage.CURRENT.isPreProduction) {
            Log.d(TAG, "New hub: ${hub.tag}")
        }
        uAirship.analytics.trackScreen(hub.tag)
    }

    /* /////////////////// */

    private const val LIVE_UPDATE_TYPE = "GameUpdate"

    /**
     * Synchronized with setNotificationListener, so the listener registered below is the current
     * field value.
     */
    @Synchronized
    internal fun onAirshipReady(uAirship: UAirship) {

        // From here on, consent changes reach applyConsentedServices.
        consentRepository.attachNotificationBroker(::applyConsentedServices)

        // Brings the three state tags in line with the app at startup: language from the language
        // manager, login from the access token repository, and stadium presence from
        // userInBayarena.
        uAirship.channel.editTags {
            updateLanguageTag().updateLoggedInTag().updateInBayarenaTag()
        }

        // Returning true reports the link as handled, so Airship does not apply its own deep link
        // handling.
        uAirship.setDeepLinkListener {
            openDeepLink(it)
            true
        }

        // Allows every https URL; a failed add is only logged.
        if (!uAirship.urlAllowList.addEntry("https://*")) Log.w(TAG, "Could not add https://* to Airship urlAllowList")

        uAirship.pushManager.setNotificationListener(notificationListener)

        val config = uAirship.airshipConfigOptions

        uAirship.pushManager.setNotificationProvider(
            object : AirshipNotificationProvider(applicationContext, config) {
                // Extends the default builder. If the push payload's "sound" value is a key of
                // customSounds, such as "loewe.mp3", the notification uses the bundled
                // R.raw.loewe; any other value or a missing one keeps the builder's sound.
                override fun onExtendBuilder(
                    context: Context,
                    builder: NotificationCompat.Builder,
                    arguments: NotificationArguments
                ) = super.onExtendBuilder(context, builder, arguments).apply {
                    arguments.message.pushBundle.getString("sound")?.let { soundPath ->
                        customSounds[soundPath]?.let { setSound(context.resourceUri(it)) }
                    }
                }
            }
        )

        // Registers a notification channel with id "Loewe", named by the goals string, whose sound
        // is R.raw.loewe.
        uAirship.pushManager.notificationChannelRegistry
            .createNotificationChannel(
                NotificationChannelCompat("Loewe", applicationContext.getString(R.string.notification_channel_goals), NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setSound(Bayer04Application.INSTANCE.resourceUri(R.raw.loewe))
                }
            )

        installSquareViewInAppAutomationMessageExtender(applicationContext)

        // An id routes through openInboxMessage. A null id does nothing but still returns true, so
        // this listener reports every show request as handled.
        messageCenter.setOnShowMessageCenterListener { messageId ->
            messageId?.let { openInboxMessage(applicationContext, it) }
            true
        }

        // Posted to the main looper, so geofencing adapts after this method has returned.
        Bayer04Application.INSTANCE.run {
            Handler(mainLooper).post { geofencing.adaptMonitoringStateToEnvironment() }
        }

        val liveUpdateManager = LiveUpdateManager.shared()

        // START is accepted without action. UPDATE forwards the content to LiveUpdateService. END
        // forwards the final content and then sends the service its end intent. The when covers
        // all three events.
        liveUpdateManager.register(LIVE_UPDATE_TYPE, object : SuspendLiveUpdateCustomHandler {

            override suspend fun onUpdate(context: Context, event: LiveUpdateEvent, update: LiveUpdate): LiveUpdateResult<Nothing> {
                return when (event) {
                    LiveUpdateEvent.START -> LiveUpdateResult.ok()

                    LiveUpdateEvent.UPDATE -> {
                        performUpdate(update, context)
                        LiveUpdateResult.ok()
                    }

                    LiveUpdateEvent.END ->  {
                        performUpdate(update, context)
                        context.startService(LiveUpdateService.createEndIntent(context))
                        LiveUpdateResult.ok()
                    }
                }
            }

            // The decode is only a check: on failure the method returns without starting the
            // service, and on success the service gets the raw JSON string, not the decoded
            // object.
            private fun performUpdate(update: LiveUpdate, context: Context) {
                // Content that does not parse as an update is not forwarded.
                runCatching {
                    Json.decodeFromString<RemoteUpdateContent>(update.content.toString())
                }.onFailure { return }
                val content = update.content.toString()
                context.startService(LiveUpdateService.createUpdateIntent(context, content))
            }

        })

    }

    /**
     * Starts a live update under the given name with an empty content map; the handler registered
     * in onAirshipReady accepts its START event.
     */
    @Throws(JsonException::class)
    fun startLiveUpdates(name: String){
        val content = jsonMapOf()
        LiveUpdateManager.shared().start(name, LIVE_UPDATE_TYPE, content)
    }

    /**
     * Starts MainActivity from the application context with the link as intent data. NEW_TASK is
     * needed because that context is not an activity, and CLEAR_TOP reuses an existing
     * MainActivity by clearing the activities above it.
     */
    private fun openDeepLink(deepLink: String) {
        with(Bayer04Application.INSTANCE) {
            val intent = Intent(this, MainActivity::class.java)
            intent.data = Uri.parse(deepLink)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    /**
     * These getters look up the Airship and application instances on each access instead of
     * caching them.
     */
    private val pushManager
        get() = uAirship.pushManager

    private val privacyManager
        get() = uAirship.privacyManager

    private val languageManager
        get() = applicationContext.asBayer04App.languageManager

    private val consentRepository
        get() = applicationContext.asBayer04App.consentRepository

    private val messageCenter
        get() = MessageCenter.shared()

    private val inbox
        get() = messageCenter.inbox

    /**
     * Sole way to borrow [AirshipChannel].
     */
    private val channel
        get() = uAirship.channel

    /**
     * Sole way to borrow [Context].
     */
    private val applicationContext: Context
        get() = UAirship.getApplicationContext()

    /**
     * Sole way to borrow [UAirship].
     */
    private val uAirship
        get() = UAirship.shared()

    /**
     * A null ids returns every inbox message; otherwise only the listed ids are returned. A
     * message is kept when its "InboxLocale" extra is missing, empty or equal to the user's
     * language, ignoring case: with user language "de", "DE" and a missing value are kept and "en"
     * is dropped.
     */
    fun getInboxMessages(ids: List<String>?): JSONArray {
        val userLanguage = languageManager.currentLanguage.locale.language
        return (ids?.let {
            inbox.getMessages { it.messageId in ids }
        } ?: inbox.messages).mapNotNull { message ->
            // null when the message carries no locale, otherwise whether it matches the user's language
            val localeMatches = with(message.extrasMap["InboxLocale"] as? String) {
                takeIf { isNullOrEmpty().not() }?.let {
                    userLanguage.equals(this, ignoreCase = true)
                }
            }
            // localeMatches is null or true for every kept message.
            if (localeMatches != false) message.toWebModel() else null
        }.toJSONArray()
    }

    /**
     * Does nothing when the id is not in the inbox. Unread messages are recorded with the monitor
     * first. Without a "DeepLink" extra the message opens in ReadInboxMessageActivity; with one,
     * the message is marked read here and the link is opened instead.
     */
    fun openInboxMessage(context: Context, messageId: String) {
        message(messageId) {
            if (!it.isRead) messageCenterMonitor?.updatedMessageIds?.add(messageId)
            when (val deepLink = it.extrasMap["DeepLink"] as? String) {
                null -> ReadInboxMessageActivity.start(context, messageId)
                else -> {
                    it.markRead()
                    openDeepLink(deepLink)
                }
            }
        }
    }

    /**
     * Runs action only when the inbox holds a message with this id, and returns null otherwise.
     */
    private fun message(id: String, action: (Message) -> Unit) = inbox.getMessage(id)?.let { action(it) }

    /**
     * The ids are recorded before the delete, so the monitor already holds them when the inbox
     * changes.
     */
    fun deleteInboxMessages(messageIds: List<String>) {
        messageCenterMonitor?.updatedMessageIds?.addAll(messageIds)
        inbox.deleteMessages(messageIds.toSet())
    }

    fun inboxMarkRead(vararg messageIds: String) {
        messageCenterMonitor?.updatedMessageIds?.addAll(messageIds)
        inbox.markMessagesRead(messageIds.toSet())
    }

    /**
     * Acts only on profiles that pass isOldEnough; for others, nothing changes and earlier data is
     * not cleared either. A contact id that is blank after trimming resets the contact; otherwise
     * the trimmed id identifies it.
     */
    @Synchronized
    fun applyProfile(profile: Profile) {
        if (profile.isOldEnough()) {
            with(uAirship) {
                with(profile.contactId.trim()) {
                    when {
                        isBlank() -> contact.reset()
                        else -> contact.identify(this)
                    }
                }
                // A single commit sets the logged-in tag, refreshes the language, and removes all
                // current "group_" tags before adding the profile's groups with that prefix, so
                // group "vip" becomes "group_vip". It also sets the infos tag from the contact's
                // setting.
                with(uAirship.channel) {
                    editTags {
                        updateLoggedInTag(true).updateLanguageTag().removeGroupTags(tags).setProfileAcceptsBayer04Infos(profile.contact.acceptsBayer04Infos)
                            .addTags(profile.contact.customerGroup.map { TAG_PREFIX_GROUP + it }.toSet())
                    }
                }
                with(contact.editAttributes()) {
                    putAttribute(URBAN_AIRSHIP_USER_ATTRIBUTE_FIRST_NAME, profile.firstName)
                    putAttribute(URBAN_AIRSHIP_USER_ATTRIBUTE_LAST_NAME, profile.lastName)
                    // Sex and title are joined by a space, and either may be null; when the result
                    // is blank, the attribute is removed.
                    putAttribute(
                        URBAN_AIRSHIP_USER_ATTRIBUTE_TITLE,
                        listOfNotNull(profile.contact.sex, profile.contact.title).joinToString(" ").ifBlank { null },
                    )
                    apply()
                }
            }
        }
    }

    /**
     * A null value removes the attribute, so cleared profile fields do not linger on the contact.
     */
    private fun AttributeEditor.putAttribute(key: String, value: String?) {
        value.takeIf { it != null }?.let { setAttribute(key, it) } ?: removeAttribute(key)
    }

    private fun TagEditor.removePushTags(tags: Set<String>) = removeTags(filterPushTags(tags))

    private fun TagEditor.removeGroupTags(tags: Set<String>) = removeTags(filterGroupTags(tags))

    /**
     * Swaps the logged-in and logged-out tags so that only one is set. The default value comes
     * from the access token repository, and let returns the editor that addTag returns.
     */
    private fun TagEditor.updateLoggedInTag(
        value: Boolean = Bayer04Application.INSTANCE.accessTokenRepository.isLoggedIn(),
    ) = let {
        it.removeTag(if (value) TAG_LOGGEDOUT else TAG_LOGGEDIN)
        it.addTag(if (value) TAG_LOGGEDIN else TAG_LOGGEDOUT)
    }

    private fun TagEditor.setProfileAcceptsBayer04Infos(value: Boolean) = let {
        if (value) it.addTag(TAG_PROFILE_ACCEPTS_BAYER04_INFOS) else it.removeTag(TAG_PROFILE_ACCEPTS_BAYER04_INFOS)
    }

    private fun TagEditor.updateInBayarenaTag(
        value: Boolean = userInBayarena,
    ) = let {
        if (value) it.addTag(TAG_IN_BAYARENA) else it.removeTag(TAG_IN_BAYARENA)
    }

    /**
     * Built on also, so the editor is returned from every branch. It removes each "language_" tag
     * and "multilanguage" currently on the channel, read from channel.tags and not from pending
     * edits. Only when Language.multiLanguage is set does it add both back, for example
     * "language_de" for German.
     */
    private fun TagEditor.updateLanguageTag(
        language: Language = applicationContext.asBayer04App.languageManager.currentLanguage,
    ) = also {
        it.removeTags(channel.tags.filter { it.startsWith(TAG_PREFIX_LANGUAGE) || it == TAG_MULTILANGUAGE }.toSet())
        if (Language.multiLanguage) {
            it.addTag("$TAG_PREFIX_LANGUAGE${language.locale.language}")
            it.addTag(TAG_MULTILANGUAGE)
        }
    }

    /**
     * Marks the channel logged out, drops all group tags and the infos tag, and removes the name
     * attributes before contact.reset(), so they are cleared on the contact that was identified.
     */
    @Synchronized
    fun clearProfile() {
        with(uAirship) {
            channel.editTags {
                updateLoggedInTag(false).removeGroupTags(channel.tags).setProfileAcceptsBayer04Infos(false)
            }
            with(contact.editAttributes()) {
                removeAttribute(URBAN_AIRSHIP_USER_ATTRIBUTE_FIRST_NAME)
                removeAttribute(URBAN_AIRSHIP_USER_ATTRIBUTE_LAST_NAME)
                removeAttribute(URBAN_AIRSHIP_USER_ATTRIBUTE_TITLE)
                apply()
            }
            contact.reset()
        }
    }

    /**
     * Reading returns the current "push_" tags. Writes are ignored while initialization is
     * pending. Otherwise, all existing push tags are replaced by the "push_" entries of the value,
     * other entries are discarded, and the three state tags are refreshed in the same commit.
     */
    var pushTags: Collection<String>
        get() = filterPushTags(channel.tags)
        set(value) {
            if (pushTagInitializationPending) return
            channel.editTags {
                updateLoggedInTag().updateInBayarenaTag().updateLanguageTag().removePushTags(channel.tags).addTags(filterPushTags(value))
            }
        }

    /**
     * Initializes the push tags once, while still pending and consented,
     * and enables push notifications.
     */
    fun initializePushTags(pushTags: Collection<String>) {
        // Can succeed only once: the flag is cleared before pushTags is assigned, because the
        // setter would drop the write while it is still set. Without consent, the flag stays
        // pending and a later call can try again.
        if (pushTagInitializationPending && isConsented()) {
            pushTagInitializationPending = false
            isPushEnabled = true
            this.pushTags = pushTags
        }
    }

    fun reset() {
        clearProfile()
    }

    /**
     * Each customization value becomes a channel attribute, and a null value removes it; all
     * changes go out in one commit.
     */
    fun updateChannelAttributes(userCustomizationRepository: UserCustomizationRepository) {
        uAirship.channel.editAttributes().run {
            sequenceOf(
                "favPlayerName" to userCustomizationRepository.favPlayerName,
                "favPlayerId" to userCustomizationRepository.favPlayerId,
                "trikotName" to userCustomizationRepository.trikotName,
                "trikotNumber" to userCustomizationRepository.trikotNumber,
            ).forEach { (name, value) ->
                when (value) {
                    null -> removeAttribute(name)
                    else -> setAttribute(name, value)
                }
            }
            apply()
        }
    }

    /**
     * Commits only when at least one current tag matches, so no empty edit is applied.
     */
    fun removeChannelTags(filter: (String) -> Boolean) = channel.tags.filter(filter).toSet().let {
        if (it.isNotEmpty()) {
            channel.editTags { removeTags(it) }
        }
    }

    val activeChannelTags
        get() = channel.tags

    fun updateHub(url: String) {
        hubMonitor.update(url)
    }

    /**
     * Sets Airship's locale override and the channel's language tag together.
     */
    fun setLanguage(language: Language) {
        uAirship.setLocaleOverride(language.locale)
        channel.editTags { updateLanguageTag(language) }
    }

    /* /////////////////// */

    private fun filterStartingWith(tags: Collection<String>, sub: String): Set<String> = tags.filter { it.startsWith(sub) }.toSet()

    private fun filterPushTags(tags: Collection<String>) = filterStartingWith(tags, TAG_PREFIX_PUSH)

    private fun filterGroupTags(tags: Collection<String>) = filterStartingWith(tags, TAG_PREFIX_GROUP)

    /* /////////////////// */

    private const val TAG_LOGGEDIN = "user_loggedin"

    private const val TAG_LOGGEDOUT = "user_loggedout"

    private const val TAG_IN_BAYARENA = "user_in_bayarena"

    private const val TAG_PROFILE_ACCEPTS_BAYER04_INFOS = "profile_accepts_bayer04_infos"

    private const val TAG_PREFIX_GROUP = "group_"

    private const val TAG_PREFIX_PUSH = "push_"

    private const val TAG_PREFIX_LANGUAGE = "language_"

    private const val TAG_MULTILANGUAGE = "multilanguage"

    /**
     * Keys for contact attributes, which applyProfile sets and clearProfile removes.
     */
    private const val URBAN_AIRSHIP_USER_ATTRIBUTE_FIRST_NAME = "first_name"

    private const val URBAN_AIRSHIP_USER_ATTRIBUTE_LAST_NAME = "last_name"

    private const val URBAN_AIRSHIP_USER_ATTRIBUTE_TITLE = "title"

}
