package de.pridaren.werkself.mobile.android.appframe

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

/**
 * An activity whose content is just the layout [layoutRes]; the layout's fragments do the work.
 */
open class SimpleLayoutActivity(@LayoutRes layoutRes: Int) : AppCompatActivity(layoutRes)
