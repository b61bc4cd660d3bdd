package de.pridaren.werkself.mobile.android.ui

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.pridaren.werkself.mobile.android.databinding.PageTeachingBinding

/**
 * Shows one [TeachingPage]; its animation plays once the pager has settled on this holder's page.
 */
class TeachingPageViewHolder(
    parent: ViewGroup,
    private val binding: PageTeachingBinding = PageTeachingBinding.inflate(LayoutInflater.from(parent.context), parent, false),
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * The adapter position this holder was last bound to, or null before the first bind.
     */
    var position: Int? = null
        private set

    fun bind(page: TeachingPage, position: Int) {
        this.position = position
        val context = binding.root.context
        binding.headline.setText(page.headline)
        binding.subHeadline.text = page.complexSubheadline?.invoke(context) ?: context.getText(page.subHeadline)
        // Spans in a complex subheadline (the privacy policy link) only react to taps with a
        // link movement method.
        binding.subHeadline.movementMethod = page.complexSubheadline?.let { LinkMovementMethod.getInstance() }
        // A recycled holder may still be playing the previous page's animation, so it is stopped
        // and rewound first.
        binding.lottieAnimation.cancelAnimation()
        binding.lottieAnimation.progress = 0f
        // With no animation, the previous one stays set, stopped at its start.
        page.animation?.let { binding.lottieAnimation.setAnimation(it) }
    }

    fun onSettled(settledPage: Int?) {
        // Plays only if this holder's last bind is the settled page; null plays nothing.
        if (settledPage != null && settledPage == position) {
            binding.lottieAnimation.playAnimation()
        }
    }
}
