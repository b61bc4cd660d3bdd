/*
 * Shows the activity_simple_web layout through SimpleLayoutActivity, then builds a BuildValidator
 * for this activity once the base onCreate has run, without keeping the instance.
 */
package de.pridaren.werkself.mobile.android.ui

import android.os.Bundle
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.BuildValidator
import de.pridaren.werkself.mobile.android.appframe.SimpleLayoutActivity

class SimpleWebActivity : SimpleLayoutActivity(R.layout.activity_simple_web) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        BuildValidator(this)
    }
}
