/*
 * Wraps the color picker library's preference so that its row can take a custom text color.
 * applyColor stores the color, and each later bind passes it to PreferenceUtils to recolor the
 * title and summary.
 */
package com.cyneria.calfeedreaderlibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import com.rarepebble.colorpicker.ColorPreference;

public class ColorPickerPreference
        extends ColorPreference
        implements PreferenceTextColorApplicable {
    /**
     * Stays null until applyColor runs.
     */
    Integer textColor;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyColor(int color) {
        textColor = color;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceUtils.setTitleAndSummaryColors(holder, textColor);
    }


}
