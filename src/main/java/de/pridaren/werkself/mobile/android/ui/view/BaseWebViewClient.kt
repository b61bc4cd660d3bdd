package de.pridaren.werkself.mobile.android.ui.view

/**
 * A client that does what a plain WebViewClient does; subclasses override single callbacks.
 */
open class BaseWebViewClient : WebViewClientInterface
