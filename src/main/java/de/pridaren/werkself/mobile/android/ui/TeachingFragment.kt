/*
 * Runs the onboarding pager: four fixed TeachingPage entries shown in a ViewPager2 with tab-style
 * page indicators and a background that crossfades to the selected page's image. The next button
 * moves forward one page and, on the last page, clears the teachingPending preference. While the
 * fragment is resumed, settledPageCallback turns pager events into the adapter's settledPage,
 * which holds a position only when scrolling is idle. onPause unregisters the callback and resets
 * settledPage to null, and onResume registers it again and pushes the current state.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.databinding.FragmentTeachingBinding
import de.pridaren.werkself.mobile.android.ui.view.CustomClickableSpan
import de.pridaren.werkself.mobile.android.util.crossfade

class TeachingFragment : CustomLanguageFragment() {
    var binding: FragmentTeachingBinding? = null

    val viewModel: MainViewModel by activityViewModels()

    /**
     * Created with the fragment rather than the view, so the same adapter and its holderMap are
     * attached to each new pager after view recreation.
     */
    val adapter = TeachingAdapter(
        listOf(
            TeachingPage(
                backgroundImage = R.drawable.teaching_01,
                headline = R.string.teaching_01_headline,
                subHeadline = R.string.teaching_01_body,
                animation = R.raw.splash1,
                complexSubheadline = {
                    SpannableStringBuilder(it.getString(R.string.teaching_01_body)).apply {
                        // The body text is followed on a new line by the privacy policy label,
                        // which carries a clickable span; the flags argument is 0.
                        append("\n")
                        append(
                            it.getString(R.string.label_privacy_policy),
                            CustomClickableSpan(onClick = { view: View, _: CustomClickableSpan ->
                                val context: Context = view.context

                                context.startActivity(Intent(context, SimpleWebActivity::class.java).apply {
                                    // The URI goes into the intent's data, which is where
                                    // SimpleWebFragment takes the address it loads.
                                    data = Uri.parse(
                                        Bayer04Application.INSTANCE.preferences.baseUrl +
                                            "/page/datenschutzerklaerung-app?w11nav=false&w11background=solid-light&w11ccb=false"
                                    )
                                })
                            }),
                            0
                        )
                    }
                },
            ),
            TeachingPage(
                backgroundImage = R.drawable.teaching_02,
                headline = R.string.teaching_02_headline,
                subHeadline = R.string.teaching_02_body,
                animation = R.raw.splash2,
            ),
            TeachingPage(
                backgroundImage = R.drawable.teaching_03,
                headline = R.string.teaching_03_headline,
                subHeadline = R.string.teaching_03_body,
                animation = R.raw.splash3,
            ),
            TeachingPage(
                backgroundImage = R.drawable.teaching_04,
                headline = R.string.teaching_04_headline,
                subHeadline = R.string.teaching_04_body,
                animation = R.raw.splash4,
            ),
        )
    )

    /**
     * Needs both events: a swipe from page 0 to 1 reports DRAGGING (null), then onPageSelected(1)
     * while SETTLING (null), and settledPage becomes 1 only on the following IDLE.
     */
    private val settledPageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            binding?.also {
                // binding is null once the view is gone, so late events change nothing.
                updateSettledPage(position, it.pager.scrollState)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)

            binding?.also {
                updateSettledPage(it.pager.currentItem, state)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): CoordinatorLayout {
        binding = FragmentTeachingBinding.inflate(inflater, container, false)

        binding!!.apply {
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    // getOrNull skips the crossfade for a position without a page.
                    adapter.pages.getOrNull(position)?.also {
                        background.crossfade(it.backgroundImage)
                    }

                    // Sets the same label on every page change.
                    nextButton.setText(R.string.teaching_next)
                }
            })

            // The adapter has to be set before TabLayoutMediator.attach, which throws when the
            // ViewPager2 has no adapter.
            pager.adapter = adapter

            nextButton.setOnClickListener {
                with(pager) {
                    val index = currentItem

                    // With four pages the last index is 3: index 3 is not below 3, so the
                    // preference is cleared and the pager stays put.
                    if (index < this@TeachingFragment.adapter.itemCount - 1) {
                        setCurrentItem(index + 1, true)
                    } else {
                        Bayer04Application.INSTANCE.preferences.teachingPending = false
                    }
                }
            }

            // The empty configure lambda leaves the tabs without text, one per page.
            TabLayoutMediator(pageIndicators, pager) { _, _ -> }.apply {
                attach()
            }
        }

        return binding!!.root
    }

    override fun onResume() {
        super.onResume()

        viewModel.scheduleSplashDestruction()

        binding?.also { binding ->
            with(binding.pager) {
                registerOnPageChangeCallback(settledPageCallback)
                // Registering alone reports nothing until the pager changes, so the current state
                // is pushed at once.
                updateSettledPage(currentItem, scrollState)
            }
        }
    }

    override fun onPause() {
        binding?.also { binding ->
            with(binding.pager) {
                unregisterOnPageChangeCallback(settledPageCallback)
            }
        }

        // While paused, holders see null, the same as mid-scroll.
        adapter.settledPage = null

        super.onPause()
    }

    private fun updateSettledPage(
        position: Int,
        state: Int,
    ) {
        // Any state other than SCROLL_STATE_IDLE means not settled.
        adapter.settledPage = when (state) {
            ViewPager2.SCROLL_STATE_IDLE -> position
            else -> null
        }
    }

    override fun onDestroyView() {
        // The callbacks check binding, so after this they become no-ops.
        binding = null

        super.onDestroyView()
    }
}
