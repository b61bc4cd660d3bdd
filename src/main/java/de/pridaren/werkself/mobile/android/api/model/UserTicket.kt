/*
 * Turns one ticket JSON object into read-only properties. Text and flag fields come from delegates
 * supplied by the JSONObject helpers. Block type, price class, transfer state and the two
 * timestamps are read by explicit key and converted when the object is built. Each nested enum's
 * fromString maps a missing or unrecognised value to a fixed default instead of throwing, so a
 * ticket with an unexpected value still loads.
 */
package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.util.DateHelper
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.nullableString
import de.pridaren.werkself.mobile.android.util.string

import kotlinx.datetime.Instant

import org.json.JSONObject

class UserTicket(json: JSONObject) {
  val id by json.string
  val cardId by json.nullableString
  val block by json.string
  val blockLabel by json.nullableString
  val blockType = BlockType.fromString(json.nullableString("blockType"))
  val row by json.string
  val seat by json.string
  val priceClass = PriceClass.fromString(json.nullableString("priceClass"))
  /**
   * A missing or null kickoff stays null and the date parser is not called; openingTime below
   * follows the same rule.
   */
  val kickoff: Instant? = json.nullableString("kickoff")?.let(DateHelper::parseISODate)
  val dateUnconfirmed by json.boolean
  val openingTime: Instant? = json.nullableString("openingTime")?.let(DateHelper::parseISODate)
  val code by json.nullableString
  val codeLabel by json.nullableString
  val competitionOptaId by json.nullableString
  val competitionLogo by json.nullableString
  val homeTeamName by json.nullableString
  val homeTeamLogo by json.nullableString
  val guestTeamName by json.nullableString
  val guestTeamLogo by json.nullableString
  val venue by json.nullableString
  val transferState = TransferState.fromString(json.nullableString("transferState"))
  val ownerName by json.nullableString
  val recipientName by json.nullableString
  val disabledDownload by json.boolean
  val disabledResend by json.boolean
  val disabledScreenshot by json.boolean

  enum class BlockType {
    SEAT,
    STAND,
    VIP,
    PARKING;

    companion object {
      /**
       * Input is uppercased first, so "vip" becomes VIP; null or an unknown name such as "box"
       * falls back to STAND.
       */
      fun fromString(value: String?) = value
        ?.let { try { valueOf(it.uppercase()) } catch (_: Throwable) { null } }
        ?: STAND
    }
  }

  enum class PriceClass {
    ERM,
    NORM,
    SONDER,
    JUGEND,
    KIND;

    companion object {
      /**
       * Matching is case-sensitive, so "norm" fails valueOf and, like null or unknown input,
       * yields NORM.
       */
      fun fromString(value: String?) = value
        ?.let { try { valueOf(it) } catch (_: Throwable) { null} }
        ?: NORM
    }
  }

  enum class TransferState {
    NONE,
    TRANSFER_PENDING,
    TRANSFERRED,
    RECEIVE_PENDING,
    RECEIVED,
    REQUESTED;

    companion object {
      /**
       * Exact constant names match first, e.g. "TRANSFERRED"; otherwise lowercase hyphenated forms
       * like "receive-pending" map to their constant, and null or anything else gives NONE.
       */
      fun fromString(value: String?): TransferState = value
        ?.let { try { valueOf(it) } catch (_: Throwable) { null } }
        ?: when (value) {
          "transfer-pending" -> TRANSFER_PENDING
          "transferred" -> TRANSFERRED
          "receive-pending" -> RECEIVE_PENDING
          "received" -> RECEIVED
          "requested" -> REQUESTED
          else -> NONE
        }
    }
  }
}
