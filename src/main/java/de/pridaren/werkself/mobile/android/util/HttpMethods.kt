/*
 * Holds the HTTP method name POST as a shared constant.
 */
package de.pridaren.werkself.mobile.android.util

const val HTTP_METHOD_POST = "POST"
