// Stand-in for uCrop's crop screen: shows the picture cut to the asked aspect ratio and size; "OK"
// writes that cut to the destination as JPEG and finishes with RESULT_OK and the output Uri.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * onCreate cuts the picture at once to the largest centred area of the asked ratio, shrunk to the
 * maximum size; unlike uCrop, the user cannot move, zoom or rotate it.
 */
open class UCropActivity : AppCompatActivity() {
    private var cropped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cropped = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)
            ?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
            ?.let(::crop)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageBitmap(cropped) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(context).apply {
                id = android.R.id.button1
                text = getString(android.R.string.ok)
                setOnClickListener { save() }
            })
        })
    }

    /** The largest centred cut with the asked aspect ratio, scaled down to the maximum size. */
    private fun crop(source: Bitmap): Bitmap {
        val x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        var width = source.width
        var height = source.height
        if (x > 0 && y > 0) {
            if (width * y > height * x) width = (height * x / y).toInt() else height = (width * y / x).toInt()
        }
        val cut = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0).takeIf { it > 0 } ?: width
        val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0).takeIf { it > 0 } ?: height
        val scale = minOf(1f, maxWidth.toFloat() / width, maxHeight.toFloat() / height)
        return if (scale < 1f) Bitmap.createScaledBitmap(cut, (width * scale).toInt(), (height * scale).toInt(), true) else cut
    }

    private fun save() {
        val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)
        val bitmap = cropped
        // Missing input or output gives RESULT_CANCELED here; uCrop reports that as
        // UCrop.RESULT_ERROR with an error extra.
        if (output == null || bitmap == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            contentResolver.openOutputStream(output)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        }
        finish()
    }

    companion object {
        const val NONE = 0
        const val SCALE = 1
    }
}
