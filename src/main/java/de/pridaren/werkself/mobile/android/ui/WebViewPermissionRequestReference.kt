/*
 * Wraps MainFragment.onWebViewPermissionRequest as a one-argument function reference; invoking it
 * passes the PermissionRequest to that method on the receiver.
 */
package de.pridaren.werkself.mobile.android.ui

import android.webkit.PermissionRequest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WebViewPermissionRequestReference(receiver: Any) :
  FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onWebViewPermissionRequest", "onWebViewPermissionRequest(Landroid/webkit/PermissionRequest;)V", 0),
  Function1<PermissionRequest, Any?> {
  /**
   * The receiver must be a MainFragment, or this cast throws ClassCastException.
   */
  override fun invoke(request: PermissionRequest) = (this.receiver as MainFragment).onWebViewPermissionRequest(request)
}
