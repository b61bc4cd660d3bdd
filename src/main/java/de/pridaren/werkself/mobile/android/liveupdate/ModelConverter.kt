/*
 * Declares ModelConverter as an empty class with no members or behaviour.
 */
package de.pridaren.werkself.mobile.android.liveupdate

class ModelConverter
