/*
 * A FileProvider subclass for sharing pkpass files that adds no behavior of its own.
 */
package de.pridaren.werkself.mobile.android.passbook

import androidx.core.content.FileProvider

class PkPassProvider : FileProvider()
