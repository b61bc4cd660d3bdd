/*
 * Enumerates web app events; APP_START is its only value.
 */
package de.pridaren.werkself.mobile.android.webext

enum class WebAppEvent {
  APP_START
}
