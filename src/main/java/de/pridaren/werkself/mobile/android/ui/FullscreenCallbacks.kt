/*
 * Shows a web page's fullscreen custom view in the binding's fullscreen container and clears the
 * view model's portrait enforcement while it is shown. createChromeCustomViewCallbacks is the only
 * way to get this private implementation. Showing always hides any previous view first, so the
 * container holds at most one custom view and one pending callback. Hiding turns portrait
 * enforcement back on, empties the container, notifies the stored callback once, and then
 * re-attaches the web content view.
 */
package de.pridaren.werkself.mobile.android.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import de.pridaren.werkself.mobile.android.databinding.FragmentMainBinding
import de.pridaren.werkself.mobile.android.ui.view.ChromeCustomViewCallbacks

fun createChromeCustomViewCallbacks(binding: FragmentMainBinding, fragment: MainFragment): ChromeCustomViewCallbacks =
  FullscreenCallbacks(binding, fragment)

private class FullscreenCallbacks(
  private val binding: FragmentMainBinding,
  private val fragment: MainFragment
) : ChromeCustomViewCallbacks {
  private var callback: WebChromeClient.CustomViewCallback? = null

  private fun hideView() {
    binding.fullscreenContainer.removeAllViews()
    callback?.run {
      // The field is cleared before notifying, so a hide triggered from onCustomViewHidden finds
      // no callback and cannot notify twice.
      this@FullscreenCallbacks.callback = null
      onCustomViewHidden()
    }
  }

  override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
    hideView()
    super.onShowCustomView(view, callback)

    val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    workAroundBug1005Fullscreen(params)
    binding.fullscreenContainer.addView(view, params)

    this.callback = callback
    fragment.mainViewModel.enforcePortraitLiveData.setValue(false)
  }

  override fun onHideCustomView() {
    fragment.mainViewModel.enforcePortraitLiveData.setValue(true)
    hideView()
    super.onHideCustomView()
    workAroundBug1005Keyboard()
  }

  private fun workAroundBug1005Fullscreen(params: FrameLayout.LayoutParams) {
    params.setMargins(1,1,1,1)
  }

  // Detaches and re-attaches the web view at its former position after leaving fullscreen.
  private fun workAroundBug1005Keyboard() {
    val parent = binding.webcontent.parent as ViewGroup
    // Re-adding at the same index keeps the sibling order unchanged.
    val index = parent.indexOfChild(binding.webcontent)
    parent.removeView(binding.webcontent)
    parent.addView(binding.webcontent, index)
  }
}
