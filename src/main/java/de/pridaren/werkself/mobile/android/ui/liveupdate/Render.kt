/*
 * Builds the silent, high-priority live-match notification and the channel it posts on.
 * createNotification first makes sure the channel exists, then fills custom RemoteViews from a
 * Content. Each text shown here (team names, score, half-time score, match state, goal timestamps
 * and scorers) is drawn into a bitmap by a renderer from textToBitmap and handed to the generated
 * binding classes. The collapsed view never shows goals. The expanded view is added only when a
 * team has scored: it puts up to three goals per team in that team's column and the remaining
 * goals of both teams, ordered by minute, in a shared overflow column.
 */
package de.pridaren.werkself.mobile.android.ui.liveupdate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.widget.RemoteViews

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.FontRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.util.AndroidVersion

import kotlin.math.roundToInt

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.char

/**
 * The channel id also serves as the notification group key in createNotification.
 */
private const val NOTIFICATION_CHANNEL_ID = "LiveUpdates0924"
private const val NOTIFICATION_CHANNEL_NAME = "LiveUpdates"
/**
 * A team's goals after its first three go to the shared overflow column instead of its own.
 */
private const val NGOALS_PER_COLUMN = 3
/**
 * Produces zero-padded hour and minute of the day, e.g. 09:05.
 */
private val dateTimeFormatKickoff = LocalDateTime.Format {
  hour()
  char(':')
  minute()
}

fun isNotificationChannelEnabled(context: Context): Boolean {
  val importance =
    NotificationManagerCompat
      .from(context)
      .getNotificationChannelCompat(NOTIFICATION_CHANNEL_ID)
      ?.importance
  // A channel that does not exist yet gives null, which differs from IMPORTANCE_NONE and so counts
  // as enabled; only importance NONE returns false.
  return importance != NotificationManagerCompat.IMPORTANCE_NONE
}

fun createNotification(
  context: Context,
  content: Content,
  contentIntent: PendingIntent?,
): Notification {
  // The channel is registered again on every call, so posting works even if nothing set it up
  // beforehand.
  val channel = createNotificationChannel(context)

  return NotificationCompat
    .Builder(context, channel.id)
    .setSmallIcon(R.drawable.ic_radio_notification)
    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
    .setPriority(NotificationCompat.PRIORITY_HIGH)
    .setSilent(true)
    .setCustomContentView(createRemoteViews(context, content, false))
    .setGroup(NOTIFICATION_CHANNEL_ID)
    .apply {
      // Only the expanded view carries goals, and it is set only when at least one team has any.
      if (content.homeTeam.goals.isNotEmpty() || content.visitorTeam.goals.isNotEmpty()) {
        setCustomBigContentView(createRemoteViews(context, content, true))
      }
    }.setContentIntent(contentIntent)
    .build()
}

private fun createNotificationChannel(context: Context): NotificationChannelCompat {
  var channel: NotificationChannelCompat? = null

  // From API 26 the platform channel is built with sound, badge, lights and vibration off and
  // public lockscreen visibility, then read back through the compat manager.
  if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O)) {
    NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      NOTIFICATION_CHANNEL_NAME,
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      setSound(null, null)
      setShowBadge(false)
      enableLights(false)
      enableVibration(false)
      if (AndroidVersion.isAtLeast(Build.VERSION_CODES.Q)) {
        setAllowBubbles(false)
      }
    }.also {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(it)

      channel =
        NotificationManagerCompat
          .from(context)
          .getNotificationChannelCompat(NOTIFICATION_CHANNEL_ID)
    }
  }

  // Reached below API 26, or when the read-back gave null; NotificationManagerCompat does not
  // create channels below API 26, so there the object mainly supplies the id for the builder.
  if (channel == null) {
    channel =
      NotificationChannelCompat
        .Builder(
          NOTIFICATION_CHANNEL_ID,
          NotificationManagerCompat.IMPORTANCE_HIGH,
        ).setSound(null, null)
        .setShowBadge(false)
        .setLightsEnabled(false)
        .setVibrationEnabled(false)
        .build()
      .also {
        NotificationManagerCompat
          .from(context)
          .createNotificationChannel(it)
      }
  }

  return channel
}

private fun createRemoteViews(
  context: Context,
  content: Content,
  enableGoals: Boolean,
): RemoteViews {
  // A fresh binding is built per call, so the collapsed and expanded views share no state.
  val binding = NotificationLiveUpdateBinding(context)
  // Each renderer fixes font, style, size and colour once; calling it with a string returns a
  // bitmap, or null when the text has no width.
  val renderTeamNameHome =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_condensed,
        Typeface.BOLD,
        R.dimen.notification_live_update_team_name_text_size,
        getTeamNameColorResource(content.homeTeam.association),
      )
    }
  val renderTeamNameVisitor =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_condensed,
        Typeface.BOLD,
        R.dimen.notification_live_update_team_name_text_size,
        getTeamNameColorResource(content.visitorTeam.association),
      )
    }
  val renderScore =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_condensed,
        Typeface.BOLD,
        R.dimen.notification_live_update_score_text_size,
        R.color.live_update_score_color,
      )
    }
  val renderScore45 =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_narrow,
        Typeface.NORMAL,
        R.dimen.notification_live_update_score45_text_size,
        R.color.live_update_score45_color,
      )
    }
  val renderState =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_narrow,
        Typeface.NORMAL,
        R.dimen.notification_live_update_state_text_size,
        R.color.live_update_state_color,
      )
    }
    val goalsHome = content.homeTeam.goals.take(NGOALS_PER_COLUMN)
  val goalsVisitor = content.visitorTeam.goals.take(NGOALS_PER_COLUMN)
  // Overflow merges both teams' extra goals. Because sortedBy is stable, the final order is by
  // minute with ties broken by overtime, null counted as 0: goals at 45+2, 30 and 45+1 end up as
  // 30, 45+1, 45+2.
  val goalsOverflow =
    (content.homeTeam.goals.drop(NGOALS_PER_COLUMN) + content.visitorTeam.goals.drop(
      NGOALS_PER_COLUMN,
    ))
      .sortedBy { it.overtime ?: 0 }
      .sortedBy { it.minute }

  binding.apply {
    setHomeTeamLogoUri(content.homeTeam.logoURI)
    renderTeamNameHome(content.homeTeam.name)?.let { bitmap -> setHomeTeamNameBitmap(bitmap) }
    // Without a score, a placeholder string from resources is rendered in its place.
    renderScore(content.score?.let { getScoreString(context, it) } ?: getScoreNullString(context))
      ?.let { bitmap -> setScoreBitmap(bitmap) }
    // Without a half-time score the empty string renders to a null bitmap, and none is set.
    renderScore45(content.score45?.let { getScore45String(context, it) } ?: "")?.let { bitmap -> setScore45Bitmap(bitmap) }
    renderState(getStateString(context, content.state))?.let { bitmap -> setStateBitmap(bitmap) }
    renderTeamNameVisitor(content.visitorTeam.name)?.let { bitmap -> setVisitorTeamNameBitmap(bitmap) }
    setVisitorTeamLogoUri(content.visitorTeam.logoURI)

    // Emptying all three goal columns means they hold only what is added below, and stay empty
    // when goals are disabled.
    removeAllHomeColumnViews()
    removeAllOverflowColumnViews()
    removeAllVisitorColumnViews()

    // False for the collapsed view, so its goal columns remain empty.
    if (enableGoals) {
      createGoalRemoteViews(context, goalsHome).forEach { remoteViews ->
        addHomeColumnView(remoteViews)
      }
      createGoalRemoteViews(context, goalsOverflow).forEach { remoteViews ->
        addOverflowColumnView(remoteViews)
      }
      createGoalRemoteViews(context, goalsVisitor).forEach { remoteViews ->
        addVisitorColumnView(remoteViews)
      }
    }
  }

  return binding.remoteViews
}

private fun createGoalRemoteViews(
  context: Context,
  goals: List<Content.Goal>,
): List<RemoteViews> {
  // Renderers are built once per call and reused for every goal in the list.
  val renderTimestamp =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_narrow,
        Typeface.NORMAL,
        R.dimen.live_update_goal_timestamp_text_size,
        R.color.live_update_goal_timestamp_color,
      )
    }
  val renderPlayer =
    context.run {
      textToBitmap(
        this,
        R.font.titling_gothic_fb_narrow,
        Typeface.NORMAL,
        R.dimen.live_update_goal_player_text_size,
        R.color.live_update_goal_player_color,
      )
    }

  // One goal binding per goal, in the order given; the logo shows whether the goal belongs to US
  // or THEM.
  return goals.map {
    val logoResource =
      when (it.association) {
        Content.TeamAssociation.US -> R.drawable.live_update_goal_our_logo
        Content.TeamAssociation.THEM -> R.drawable.live_update_goal_their_logo
      }

    LiveUpdateGoalBinding(context)
      .apply {
        // First-half stoppage goals use the overtime string, with only the minute as argument.
        // Minute 45 with overtime 2 gives the overtime string with 45. Minute 90 with overtime 3
        // gives the plain string with 93. Minute 30 without overtime gives the plain string with
        // 30.
        val timestampResource =
          if ((it.overtime ?: 0) > 0 && it.minute <= 45) {
            R.string.live_update_goal_overtime
          } else {
            R.string.live_update_goal_timestamp
          }
        // Overtime is only added to the minute for goals after the first half
        val timestamp = (it.overtime?.takeIf { _ -> it.minute > 45 } ?: 0) + it.minute
        renderTimestamp(context.getString(timestampResource, timestamp))?.let { bitmap -> setTimestampBitmap(bitmap) }
        setLogoResource(logoResource)
        renderPlayer(it.player)?.let { bitmap -> setPlayerBitmap(bitmap) }
      }.remoteViews
  }
}

private fun getStateString(
  context: Context,
  state: Content.State,
): String =
  when (state) {
    is Content.State.BeforeKickoff -> formatDateTimeKickoff(context, state.kickoff)

    is Content.State.Running -> {
      // A running match without overtime passes only the minute; with overtime, minute and
      // overtime fill the second string.
      if (state.overtime == null) {
        context.getString(R.string.live_update_state_running, state.minute)
      } else {
        context.getString(
          R.string.live_update_state_running_overtime,
          state.minute,
          state.overtime,
        )
      }
    }

    is Content.State.StaticTimeReplacement -> context.getString(state.timeReplacement)
  }

/**
 * Kickoff is converted to the device's current default time zone before formatting, so 17:30 UTC
 * appears as 19:30 on a device at UTC+2.
 */
private fun formatDateTimeKickoff(
  context: Context,
  kickoff: Instant,
): String =
  context.getString(
    R.string.live_update_state_before,
    dateTimeFormatKickoff.format(kickoff.toLocalDateTime(TimeZone.currentSystemDefault())),
  )

@ColorRes
private fun getTeamNameColorResource(association: Content.TeamAssociation): Int =
  when (association) {
    Content.TeamAssociation.US -> R.color.live_update_our_team_name_color
    Content.TeamAssociation.THEM -> R.color.live_update_their_team_name_color
  }

private fun getGoalTimestampString(
  context: Context,
  timestamp: Int,
) = context.getString(R.string.live_update_goal_timestamp, timestamp)

/**
 * Home goals come first, then visitor goals, in the string's arguments.
 */
private fun getScoreString(
  context: Context,
  score: Content.Score,
): String = context.getString(R.string.live_update_score, score.home, score.visitor)

private fun getScoreNullString(context: Context): String = context.getString(R.string.live_update_score_null)

/**
 * Same argument order as the full-time score, using the half-time string.
 */
private fun getScore45String(
  context: Context,
  score: Content.Score,
): String = context.getString(R.string.live_update_score45, score.home, score.visitor)

// Returns a renderer that draws text in the given font into a bitmap, or null for text without width
private fun textToBitmap(
  context: Context,
  @FontRes fontID: Int,
  style: Int,
  @DimenRes textSizeID: Int,
  @ColorRes textColorID: Int,
): (String) -> Bitmap? {
  val paint =
    Paint().apply {
      // Typeface.create applies the requested style, e.g. BOLD, on top of the loaded font family.
      typeface = Typeface.create(ResourcesCompat.getFont(context, fontID), style)
      textSize = context.resources.getDimension(textSizeID)
      color = textColorID.let { ContextCompat.getColor(context, it) }
      textAlign = Paint.Align.LEFT
    }

  // ascent() is negative, so negating it gives the distance from the top of the bitmap to the
  // baseline.
  val baseline = -paint.ascent()
  // Every bitmap from one renderer has the same height: ascent -30.4 and descent 8.2 give a
  // baseline of 30.4 and a height of 39.
  val height = (baseline + paint.descent()).roundToInt()

  return { text ->
    val width = paint.measureText(text).roundToInt()
    // Empty text measures 0 and returns null, because createBitmap rejects a zero width; callers
    // then skip setting that bitmap.
    if (width > 0) {
      Bitmap
        .createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .also { Canvas(it).drawText(text, 0f, baseline, paint) }
    } else {
      null
    }
  }
}
