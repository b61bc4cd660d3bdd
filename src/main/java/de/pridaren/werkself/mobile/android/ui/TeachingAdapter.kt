/*
 * Binds TeachingPage entries to TeachingPageViewHolder rows and tracks each bound holder by
 * position in holderMap, so that a settledPage change reaches every tracked holder at once.
 */
package de.pridaren.werkself.mobile.android.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class TeachingAdapter(
    pages: List<TeachingPage> = emptyList(),
) :
    RecyclerView.Adapter<TeachingPageViewHolder>() {

    /**
     * Page the pager has settled on, or null while scrolling. Forwarded to all bound holders.
     */
    var settledPage: Int? = null
        set(value) {
            field = value
            // Only holders in holderMap are told; a holder bound later gets the value in
            // onBindViewHolder.
            holderMap.forEach {
                it.value.onSettled(value)
            }
        }

    /**
     * Currently displayed pages.
     */
    var pages: List<TeachingPage> = pages
        set(value) {
            field = value
            // Rebinds every row, so each holder is stored again under its new position.
            notifyDataSetChanged()
        }

    val holderMap: MutableMap<Int, TeachingPageViewHolder> = mutableMapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeachingPageViewHolder {
        return TeachingPageViewHolder(parent)
    }

    override fun onBindViewHolder(holder: TeachingPageViewHolder, position: Int) {
        // Removes the entry keyed by the holder's position value before rebinding, then the holder
        // is stored under the new position.
        holder.position?.also(holderMap::remove)

        holder.bind(pages[position], position)

        holderMap[position] = holder

        // Gives a freshly bound holder the current settled state, for example null while a swipe
        // is in progress.
        holder.onSettled(settledPage)
    }

    override fun getItemCount(): Int {
        return pages.size
    }
}
