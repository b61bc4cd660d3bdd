/*
 * Base activity that passes the incoming context through applyUserLocale before attaching it; a
 * null context stays null.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import de.pridaren.werkself.mobile.android.language.applyUserLocale

open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.applyUserLocale())
    }
}
