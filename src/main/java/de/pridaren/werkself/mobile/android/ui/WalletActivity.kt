/*
 * Shows the user's tickets as swipeable pages, one ticket per page, and keeps the list current by
 * collecting ticket emissions from the view model. Each emission replaces the pager adapter. Its
 * page holders bind the ticket fields, the transfer line, the competition banner and a QR code,
 * which is encoded and rendered off the main thread. Logo loading runs in the activity and is
 * passed as a lambda from the activity to the adapter and on to each holder, so the companion
 * helpers only need a binding and a context. While tickets are shown, the window runs at full
 * brightness in the foreground and sets FLAG_SECURE over pages that disable screenshots.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import coil.request.ImageResult
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.model.UserTicket
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.databinding.ActivityWalletBinding
import de.pridaren.werkself.mobile.android.databinding.PageTicketBinding
import de.pridaren.werkself.mobile.android.util.dp
import de.pridaren.werkself.mobile.android.util.layoutInflater
import io.nayuki.qrcodegen.QrCode
import io.nayuki.qrcodegen.QrSegment
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.char
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toJavaZoneId
import kotlinx.datetime.toLocalDateTime

class WalletActivity : BaseActivity() {
    private val viewModel by viewModels<WalletViewModel>()
    /**
     * Log tag, used only when a brightness change fails on the DEV stage.
     */
    val TAG = "WalletActivity"

    companion object {
        data class CompetitionUiSpec(
            val bannerResource: Int,
            val bannerContentDescription: Int?,
            val bannerText: Int?,
            val showCompetionLogo: Boolean
        )

        /**
         * Maps a competition id to its screen-reader string. Only the parking branch of
         * applyBanner reads it, and an id missing from the map adds no suffix.
         */
        val competitionScreenReaderRes = mapOf(
            "5" to R.string.sr_banner_uefa_cl,
            "22" to R.string.sr_banner_bundesliga,
            "231" to R.string.sr_banner_dfb_cup,
        )

        /**
         * Draws each QR module as a scale×scale square of pixels, with border modules of
         * lightColor on every side. For example, size 25, border 2 and scale 10 give a square of
         * (25 + 4) × 10 = 290 px.
         */
        fun toBitmap(
            qr: QrCode,
            scale: Int,
            border: Int,
            lightColor: Int,
            darkColor: Int,
        ): Bitmap {
            /**
             * Throws IllegalArgumentException for a non-positive scale or a negative border.
             */
            require(scale > 0 && border >= 0) { "Value out of range" }
            /**
             * The side length (size + 2·border)·scale must fit in an Int; border * 2L makes the
             * sum Long, so the check itself cannot overflow.
             */
            require(border <= Int.MAX_VALUE / 2 && qr.size + border * 2L <= Int.MAX_VALUE / scale) { "Scale or border too large" }
            return Bitmap.createBitmap(
                (qr.size + border * 2) * scale,
                (qr.size + border * 2) * scale,
                Bitmap.Config.ARGB_8888,
            ).apply {
                // Sets one pixel per call, so the cost grows with the pixel count; showCode calls
                // this on the Default dispatcher.
                for (y in 0 until height)
                    for (x in 0 until width)
                        // Integer division maps a pixel to its module, and subtracting border
                        // moves the origin. Pixel 15 at scale 10 and border 2 gives module -1,
                        // which getModule reports as light.
                        setPixel(
                            x,
                            y,
                            if (qr.getModule(x / scale - border, y / scale - border))
                                darkColor
                            else
                                lightColor
                        )
            }
        }

        /**
         * Sender-side states name the recipient and receiver-side states name the owner. A null
         * name becomes an empty string in the formatted text, and every other state hides the
         * line.
         */
        private fun applyTransferInfo(
            binding: PageTicketBinding,
            context: Context,
            ticket: UserTicket
        ) {
            when (ticket.transferState) {
                UserTicket.TransferState.TRANSFER_PENDING -> applyTransferInfo(
                    binding,
                    context.getString(R.string.ticket_transfer_pending, ticket.recipientName ?: ""),
                    R.drawable.ic_ticket_transfer_pending
                )

                UserTicket.TransferState.TRANSFERRED -> applyTransferInfo(
                    binding,
                    context.getString(R.string.ticket_transferred_to, ticket.recipientName ?: ""),
                    R.drawable.ic_ticket_transfer_shared
                )

                // Both receive states share one text and one icon.
                UserTicket.TransferState.RECEIVE_PENDING,
                UserTicket.TransferState.RECEIVED -> applyTransferInfo(
                    binding,
                    context.getString(R.string.ticket_reveived_from, ticket.ownerName ?: ""),
                    R.drawable.ic_ticket_transfer_shared
                )

                else -> binding.transferInfo.visibility = View.GONE
            }
        }

        /**
         * Shows the line and puts the icon at the start; a 0 on the other sides means no drawable
         * there.
         */
        private fun applyTransferInfo(
            binding: PageTicketBinding,
            infoText: String,
            infoIcon: Int,
        ) {
            binding.transferInfo.visibility = View.VISIBLE
            binding.transferInfo.text = infoText
            binding.transferInfo.setCompoundDrawablesWithIntrinsicBounds(infoIcon, 0, 0, 0)
        }

        /**
         * Picks the stripe image, content description, banner text and logo visibility. Parking is
         * checked first and returns early, so the competition branches never run for parking
         * tickets. logoProvider is called only where the logo is made visible.
         */
        private fun applyBanner(
            binding: PageTicketBinding,
            context: Context,
            ticket: UserTicket,
            logoProvider: (String?, ImageView) -> Unit,
        ) {
            if (ticket.blockType == UserTicket.BlockType.PARKING) {
                binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_default)
                binding.competitionBanner.contentDescription =
                    context.getString(R.string.ticket_banner_parking).let {
                        competitionScreenReaderRes[ticket.competitionOptaId.orEmpty()]
                            ?.let { screenReaderRes -> context.getString(screenReaderRes) }
                            ?.let { banner -> "$it, $banner" }
                            ?: it
                    }
                binding.competitionBannerText.visibility = View.VISIBLE
                binding.competitionBannerText.text =
                    context.getString(R.string.ticket_banner_parking)
                binding.competitionLogo.visibility = View.VISIBLE
                logoProvider(ticket.competitionLogo, binding.competitionLogo)
                return
            }

            // The id is compared as a string, and null falls through to the default branch.
            when (ticket.competitionOptaId) {
                "5" -> {
                    // Id "5" shows only the stripe image; banner text and logo are hidden.
                    binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_uefa_champions_league)
                    binding.competitionBanner.contentDescription =
                        context.getString(R.string.sr_banner_uefa_cl)
                    binding.competitionBannerText.visibility = View.GONE
                    binding.competitionLogo.visibility = View.GONE
                }

                "22" -> {
                    binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_bundesliga)
                    binding.competitionBanner.contentDescription =
                        context.getString(R.string.ticket_banner) + ", " +
                                context.getString(R.string.sr_banner_bundesliga)
                    binding.competitionBannerText.visibility = View.VISIBLE
                    binding.competitionBannerText.text = context.getString(R.string.ticket_banner)
                    binding.competitionLogo.visibility = View.VISIBLE
                    logoProvider(ticket.competitionLogo, binding.competitionLogo)
                }

                "231" -> {
                    // Converted in the fixed CET zone, so the window check does not depend on the
                    // device's zone. A null kickoff takes the regular stripe.
                    val kickoff = ticket.kickoff?.toLocalDateTime(TimeZone.of("CET"))
                    // Both bounds are strict, so a kickoff exactly on either bound gets the
                    // regular stripe.
                    if (kickoff != null && kickoff > LocalDateTime(2025, 3, 27, 0, 0) && kickoff < LocalDateTime(
                            2025,
                            6,
                            1,
                            0,
                            0
                        )
                    ) {
                        binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_dfb_pokal_2025)
                        binding.competitionBannerText.visibility = View.GONE
                        binding.competitionLogo.visibility = View.GONE
                    } else {
                        binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_dfb_pokal)
                        binding.competitionBannerText.visibility = View.VISIBLE
                        binding.competitionBannerText.text = context.getString(R.string.ticket_banner)
                        binding.competitionLogo.visibility = View.VISIBLE
                        logoProvider(ticket.competitionLogo, binding.competitionLogo)
                    }

                    // Both stripes for id "231" share this content description.
                    binding.competitionBanner.contentDescription =
                        context.getString(R.string.ticket_banner) + ", " +
                                context.getString(R.string.sr_banner_dfb_cup)
                }

                else -> {
                    // Any other id, including null, gets the default stripe, the generic banner
                    // text and the logo.
                    binding.competitionBanner.setImageResource(R.drawable.ticket_stripe_default)
                    binding.competitionBanner.contentDescription =
                        context.getString(R.string.ticket_banner)
                    binding.competitionBannerText.visibility = View.VISIBLE
                    binding.competitionBannerText.text = context.getString(R.string.ticket_banner)
                    binding.competitionLogo.visibility = View.VISIBLE
                    logoProvider(ticket.competitionLogo, binding.competitionLogo)
                }
            }
        }

        /**
         * The when is used as a value with no else, so it must cover every PriceClass, and a new
         * constant fails to compile until it is mapped here.
         */
        private fun applyPriceCategory(
            binding: PageTicketBinding,
            context: Context,
            ticket: UserTicket,
        ) {
            binding.priceCategory.text = context.getString(
                when (ticket.priceClass) {
                    UserTicket.PriceClass.KIND -> R.string.ticket_price_child
                    UserTicket.PriceClass.JUGEND -> R.string.ticket_price_young
                    UserTicket.PriceClass.NORM -> R.string.ticket_price_regular
                    UserTicket.PriceClass.ERM -> R.string.ticket_price_reduced
                    UserTicket.PriceClass.SONDER -> R.string.ticket_price_special
                }
            )
        }
    }

    /**
     * Brightness wanted while in the foreground. It is kept apart from the window because onPause
     * resets the window, and onResume must reapply this value.
     */
    private var brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        binding.indicatorSwipeLeft.setOnClickListener {
            // The bounds checks stop the arrows at the first and last page. With no adapter,
            // itemCount is taken as 0, so the right arrow does nothing.
            if (binding.pager.currentItem > 0)
                binding.pager.setCurrentItem(binding.pager.currentItem - 1, true)
        }
        binding.indicatorSwipeRight.setOnClickListener {
            if (binding.pager.currentItem + 1 < (binding.pager.adapter?.itemCount ?: 0))
                binding.pager.setCurrentItem(binding.pager.currentItem + 1, true)
        }

        // Each emission of tickets replaces the pager adapter. A non-empty list turns brightness
        // to full and shows the pager. An empty list restores it and switches the view switcher to
        // its empty view.
        // The secure-window callback of the previous list is removed before the next one is added.
        var secureWindowCallback: ViewPager2.OnPageChangeCallback? = null
        // Collection is tied to lifecycleScope, so it runs until the activity is destroyed,
        // including while stopped.
        lifecycleScope.launch {
            viewModel.userTickets.collect { tickets ->
                secureWindowCallback?.let(binding.pager::unregisterOnPageChangeCallback)
                secureWindowCallback = null
                if (tickets.isNotEmpty()) {
                    // Stored in the field so onResume restores it after a pause.
                    brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                    setScreenBrightness(brightness)
                    // Keeps two pages bound on each side of the current one, so neighbouring QR
                    // codes are already rendered when the user swipes.
                    binding.pager.offscreenPageLimit = 2
                    binding.viewswitcher.displayedChild = 0
                    // Each logo request runs in the activity's lifecycle scope and is cancelled
                    // when the activity is destroyed. A failed load hides the target but keeps its
                    // space in the layout, until the target's next load.
                    binding.pager.adapter = TicketPagerAdapter(tickets) { logoId, target ->
                        target.visibility = View.VISIBLE
                        // Launches one coroutine per provider call. getLogoFile is resolved inside
                        // it, before the request is built.
                        lifecycleScope.launch {
                            val request = ImageRequest.Builder(context = this@WalletActivity)
                                .data(viewModel.getLogoFile(logoId))
                                .target(target)
                                .listener(
                                    object : ImageRequest.Listener {
                                        // Only onError changes the view; the other callbacks do
                                        // nothing.
                                        override fun onStart(request: ImageRequest) {}
                                        override fun onCancel(request: ImageRequest) {}
                                        override fun onSuccess(
                                            request: ImageRequest,
                                            metadata: ImageResult.Metadata
                                        ) {
                                        }

                                        override fun onError(
                                            request: ImageRequest,
                                            throwable: Throwable
                                        ) {
                                            target.visibility = View.INVISIBLE
                                        }
                                    }
                                )
                                .build()
                            // execute suspends until the load ends; because a target is set, Coil
                            // writes the result into that view.
                            Coil.imageLoader(request.context).execute(request)
                        }
                    }

                    // The callback is registered only when at least one ticket disables
                    // screenshots.
                    if (tickets.any { it.disabledScreenshot }) {
                        secureWindowCallback = object :
                            ViewPager2.OnPageChangeCallback() {
                            // Last page reported by onPageSelected; it stays 0 until the first
                            // report.
                            var selectedPosition = 0

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {
                                super.onPageScrolled(
                                    position,
                                    positionOffset,
                                    positionOffsetPixels
                                )
                                // Clears the flag only if no visible page disables screenshots:
                                // the page at position, the next page while positionOffset is
                                // positive, and the previous page while it is negative. With
                                // [secure, plain], position 0 and offset 0.4 set the flag;
                                // position 1 and offset 0 clear it.
                                if ((position < 0 || position >= tickets.size || !tickets[position].disabledScreenshot)
                                    && (!(positionOffset > 0) || position + 1 >= tickets.size || !tickets[position + 1].disabledScreenshot)
                                    && (!(positionOffset < 0) || position <= 0 || !tickets[position - 1].disabledScreenshot)
                                ) {
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                } else {
                                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                }
                            }

                            override fun onPageSelected(position: Int) {
                                super.onPageSelected(position)
                                selectedPosition = position
                            }

                            override fun onPageScrollStateChanged(state: Int) {
                                super.onPageScrollStateChanged(state)
                                // At rest, only the selected ticket decides the flag, which
                                // overrides whatever the last scroll frame set.
                                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                                    if (selectedPosition >= 0 && selectedPosition < tickets.size && tickets[selectedPosition].disabledScreenshot) {
                                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                    } else {
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                    }
                                }
                            }
                        }.also(binding.pager::registerOnPageChangeCallback)
                    }
                } else {
                    // No secure callback is registered for an empty list, since the previous one
                    // was removed above.
                    brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    setScreenBrightness(brightness)
                    binding.viewswitcher.displayedChild = 1
                }
            }
        }

        // The dialog opens on every false emission; true shows nothing. Observing with the
        // activity as owner delivers values only while it is started.
        viewModel.isWalletAvailable().observe(this) { available ->
            if (!available) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.wallet_crypto_error_title)
                    .setMessage(R.string.wallet_crypto_error_body)
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the stored brightness that onPause reset.
        setScreenBrightness(brightness)
    }

    override fun onPause() {
        super.onPause()
        // Gives brightness back to the system in the background but leaves the field as it is, so
        // onResume can restore it.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    /**
     * The attributes are assigned back because changing the returned params alone does not update
     * the window. A null window or any failure is swallowed, and failures are logged only on the
     * DEV stage.
     */
    private fun setScreenBrightness(brightness: Float) = window?.let {
        runCatching {
            val params = it.attributes
            params.screenBrightness = brightness
            it.attributes = params
        }.onFailure { error ->
            if (Stage.CURRENT == Stage.DEV) {
                Log.i(TAG, "Error adjusting screen brightness", error)
            }
        }.getOrNull()
    }


    /**
     * Page state that outlives recycled holders. Transferred tickets start with their code hidden
     * behind the show button.
     */
    class TicketItem(val ticket: UserTicket) {
        var showCode = ticket.transferState != UserTicket.TransferState.TRANSFERRED
    }

    class TicketPagerAdapter(
        tickets: List<UserTicket>,
        val logoProvider: (String?, ImageView) -> Unit,
    ) : RecyclerView.Adapter<PageHolder>() {
        /**
         * Items are built once per adapter, so a new ticket emission resets every revealed code.
         */
        val items = tickets.map { TicketItem(it) }

        /**
         * Every holder gets the same logoProvider.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(
            PageTicketBinding.inflate(parent.layoutInflater, parent, false),
            logoProvider
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    class PageHolder(
        val binding: PageTicketBinding,
        val logoProvider: (String?, ImageView) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Locale and zone are captured once, when the holder is created.
         */
        private val dateFormat = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault())
            .withZone(TimeZone.currentSystemDefault().toJavaZoneId())

        /**
         * Zero-padded hour and minute, then a space and the localized suffix; 9:05 becomes "09:05
         * " plus the ticket_o_clock string.
         */
        private val timeFormat = LocalDateTime.Format {
            hour()
            char(':')
            minute()
            char(' ')
            chars(binding.root.context.getString(R.string.ticket_o_clock))
        }

        /** The code rendering of the ticket bound last; a new bind cancels it. */
        private var codeJob: Job? = null

        /**
         * Holders are recycled, so each branch sets the visibility of every view it touches
         * instead of relying on the previous bind.
         */
        fun bind(item: TicketItem) {
            val ticket = item.ticket
            val context = binding.root.context
            // Cancelling stops a slow render for the previous ticket from writing its bitmap into
            // this ticket's views.
            codeJob?.cancel()

            if (ticket.code != null) {
                // The cast requires the holder's context to be a WalletActivity; any other context
                // throws ClassCastException.
                codeJob = (context as WalletActivity).lifecycleScope.launch {
                    withContext(Dispatchers.Main) {
                        binding.qrcode.contentDescription = context.getString(R.string.sr_qr_code)
                        binding.noCode.visibility = View.GONE
                        binding.ticketCode.visibility = View.VISIBLE
                        // A null or blank label falls back to the raw code.
                        binding.ticketCode.text = ticket.codeLabel?.takeIf { it.isNotBlank() }
                            ?: ticket.code
                        binding.buttonShowCode.visibility =
                            if (item.showCode) View.GONE else View.VISIBLE
                    }

                    // Revealed or non-transferred tickets render at once; otherwise a placeholder
                    // and the show button stand in for the code.
                    if (item.showCode) {
                        showCode(binding, ticket, context)
                    } else {
                        withContext(Dispatchers.Main) {
                            // The code text stays hidden until the code is revealed; showCode
                            // shows it once the bitmap is set.
                            binding.ticketCode.visibility = View.GONE
                            binding.qrcode.setImageResource(R.drawable.placeholder_no_qr)
                            binding.buttonShowCode.setOnClickListener {
                                // Stored on the item, so the reveal survives later binds of the
                                // same item.
                                item.showCode = true
                                binding.buttonShowCode.visibility = View.GONE
                                // Replaces codeJob, so the next bind also cancels this render.
                                codeJob = (context as LifecycleOwner).lifecycleScope.launch {
                                    showCode(binding, ticket, context)
                                }
                            }
                        }

                    }
                }
            } else {
                // Without a code, the content description is cleared so screen readers do not
                // announce a QR code for the placeholder.
                binding.noCode.visibility = View.VISIBLE
                binding.ticketCode.visibility = View.GONE
                binding.buttonShowCode.visibility = View.GONE
                binding.qrcode.setImageResource(R.drawable.placeholder_no_qr)
                binding.qrcode.contentDescription = null
            }

            applyTransferInfo(binding, context, ticket)

            applyBanner(binding, context, ticket, logoProvider)

            // Both team names are required; if either is blank, the placeholder is shown and no
            // team logos are requested.
            if (ticket.homeTeamName.isNullOrBlank() || ticket.guestTeamName.isNullOrBlank()) {
                binding.noMatchInfo.visibility = View.VISIBLE
                binding.groupMatchPairings.visibility = View.GONE
            } else {
                binding.noMatchInfo.visibility = View.GONE
                binding.groupMatchPairings.visibility = View.VISIBLE
                logoProvider(ticket.homeTeamLogo, binding.homeTeamLogo)
                binding.homeTeamName.text = ticket.homeTeamName ?: ""
                logoProvider(ticket.guestTeamLogo, binding.guestTeamLogo)
                binding.guestTeamName.text = ticket.guestTeamName ?: ""
            }

            // An unconfirmed date counts as no kickoff, which hides the date, kickoff and opening
            // times.
            val kickoff = ticket.kickoff.takeUnless { ticket.dateUnconfirmed }
            if (kickoff == null) {
                binding.date.visibility = View.GONE
                binding.dateNotConfirmed.visibility = View.VISIBLE
                binding.groupKickoff.visibility = View.GONE
                binding.groupOpening.visibility = View.GONE
            } else {
                binding.date.visibility = View.VISIBLE
                binding.dateNotConfirmed.visibility = View.GONE
                // The date uses the formatter's captured zone and the time uses the current device
                // zone.
                binding.date.text = dateFormat.format(kickoff.toJavaInstant())
                binding.kickoff.text =
                    timeFormat.format(kickoff.toLocalDateTime(TimeZone.currentSystemDefault()))
                binding.groupKickoff.visibility = View.VISIBLE

                // The opening time is shown only when a kickoff is known and an opening time
                // exists.
                val opening = ticket.openingTime?.toLocalDateTime(TimeZone.currentSystemDefault())
                if (opening == null) {
                    binding.groupOpening.visibility = View.GONE
                } else {
                    binding.opening.text = timeFormat.format(opening)
                    binding.groupOpening.visibility = View.VISIBLE
                }
            }

            // blockLabel is preferred, with block as the fallback.
            binding.block.text = ticket.blockLabel ?: ticket.block
            binding.row.text = ticket.row
            binding.seat.text = ticket.seat

            applyPriceCategory(binding, context, ticket)

            // The address text is only updated when venue is non-null.
            binding.groupVenue.visibility =
                if (ticket.venue.isNullOrBlank()) View.GONE else View.VISIBLE
            ticket.venue?.let {
                binding.address.text = it
            }
        }

        /**
         * Encodes and renders on Default, then switches to Main to set the bitmap and reveal the
         * code text.
         */
        private suspend fun showCode(
            binding: PageTicketBinding,
            ticket: UserTicket,
            context: Context,
        ) {
            // Encoding and rendering run off the main thread
            withContext(Dispatchers.Default) {
                // Error correction is HIGH, any version is allowed, and mask -1 picks the mask
                // automatically. boostEcl false keeps the level at exactly HIGH; makeSegments
                // chooses the segment mode from the code's characters.
                val qr: QrCode = QrCode.encodeSegments(
                    QrSegment.makeSegments(ticket.code),
                    QrCode.Ecc.HIGH,
                    QrCode.MIN_VERSION,
                    QrCode.MAX_VERSION,
                    -1,
                    false
                )
                // Each module is 5dp wide and the border is 2 modules; a 29-module code gives 33 ×
                // 5dp pixels per side.
                val qrImage = toBitmap(
                    qr, 5.dp, 2,
                    context.getColor(R.color.white),
                    context.getColor(R.color.black)
                )

                // View updates must run on the main thread.
                withContext(Dispatchers.Main) {
                    binding.qrcode.setImageBitmap(qrImage)
                    binding.ticketCode.visibility = View.VISIBLE
                }
            }
        }
    }
}
