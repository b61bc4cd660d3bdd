/*
 * Wraps MainFragment.selectUrl as a zero-argument function reference; invoking it calls selectUrl
 * on the receiver cast to MainFragment.
 */
package de.pridaren.werkself.mobile.android.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainFragmentSelectUrlReference(receiver: Any?) :
  FunctionReferenceImpl(0, receiver, MainFragment::class.java, "selectUrl", "selectUrl()V", 0),
  Function0<Any?> {
  override fun invoke() = (this.receiver as MainFragment).selectUrl()
}
