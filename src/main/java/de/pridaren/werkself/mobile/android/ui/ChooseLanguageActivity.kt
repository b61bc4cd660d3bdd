/*
 * Hosts language selection on a screen that tells its launcher whether the language changed. When
 * the selection fragment calls onLanguageSelected, the activity sets RESULT_OK only if the
 * language changed, then finishes. The back button finishes without a result, which ResultContract
 * maps to false, as it does any other result code. Each onStart clears the language manager's
 * pending action.
 */
package de.pridaren.werkself.mobile.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.databinding.ActivityChooseLanguageBinding

fun LanguageSelectionFragment.onLanguageSelected(didChange: Boolean) {
  (activity as? ChooseLanguageActivity)?.run {
    if (didChange) {
      setResult(Activity.RESULT_OK)
    }

    finish()
  }
}

class ChooseLanguageActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    hideSystemUI()
    val binding = ActivityChooseLanguageBinding.inflate(layoutInflater)
    binding.back.setOnClickListener {
      finish()
    }

    setContentView(binding.root)
  }

  override fun onStart() {
    super.onStart()
    Bayer04Application.INSTANCE.languageManager.resetPendingAction()
  }

  class ResultContract : ActivityResultContract<Void?, Boolean>() {

    override fun createIntent(context: Context, input: Void?): Intent =
      Intent(context, ChooseLanguageActivity::class.java)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
      return when (resultCode) {
        Activity.RESULT_OK -> true
        else -> false
      }
    }
  }
}
