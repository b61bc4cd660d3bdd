/*
 * Tracking that overrides nothing, so every call uses the default member bodies in Tracking.
 */
package de.pridaren.werkself.mobile.android.appframe

class NoTracking : Tracking
