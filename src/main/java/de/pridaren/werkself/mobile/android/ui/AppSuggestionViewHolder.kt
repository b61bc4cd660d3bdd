/*
 * Shows one AppSuggestion as a list row. Setting appSuggestion writes the localized title and
 * launches a coroutine that loads the icon into the icon view with Coil. Only icons given as
 * base64 data URLs become image data; any other value, or null, passes null data. Each assignment
 * cancels the previous load job, so a recycled row does not receive an older icon. Clicks pass the
 * current suggestion to the callback and are ignored while none is set.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import de.pridaren.werkself.mobile.android.databinding.ItemAppSuggestionBinding
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.passbook.AppSuggestion
import de.pridaren.werkself.mobile.android.passbook.Base64EncodedData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppSuggestionViewHolder(
  private val itemAppSuggestionBinding: ItemAppSuggestionBinding,
  private val languageManager: LanguageManager,
  onItemClick: (AppSuggestion) -> Unit,
  private val coroutineScope: CoroutineScope,
) : RecyclerView.ViewHolder(
  itemAppSuggestionBinding.root
) {

  companion object {
    /**
     * Group 1 takes everything up to ";base64," and group 2 takes the rest; for example,
     * "data:image/png;base64,AAAA" gives "image/png" and "AAAA".
     */
    val dataUrlPattern = Regex("data:(.*?);base64,(.*)")
  }

  var appSuggestion: AppSuggestion? = null
    set(value) {
      field = value
      itemAppSuggestionBinding.title.text = value?.localizedTitle(languageManager.currentLanguage)
      imageLoadingJob?.cancel()
      imageLoadingJob = coroutineScope.launch {
        val request = ImageRequest.Builder(itemAppSuggestionBinding.root.context)
          .data((value?.icon)?.let { iconUrl ->
            val dataUrlMatchResult = dataUrlPattern.matchEntire(iconUrl)
            // matchEntire needs the whole string to match, so a plain https URL gives null data
            // here.
            if (dataUrlMatchResult != null) {
              val contentType = dataUrlMatchResult.groups[1]?.value
              val data = dataUrlMatchResult.groups[2]?.value
              if (contentType != null && data != null) {
                // Handle data URI
                Base64EncodedData(appSuggestion?.url, mimeType = contentType, base64encodedData = data)
              } else null
            } else null
          })
          .target(itemAppSuggestionBinding.icon)
          .build()
        Coil.imageLoader(request.context).execute(request)
      }
    }

  init {
    itemView.setOnClickListener {
      appSuggestion?.let {
        onItemClick(it)
      }
    }
  }

  /**
   * Holds the current icon load so the next assignment can cancel it.
   */
  var imageLoadingJob: Job? = null
}
