/*
 * A checkbox preference whose title and summary text color can be set. applyColor only stores the
 * color, and each later bind of the row hands it to PreferenceUtils.setTitleAndSummaryColors.
 */
package com.cyneria.calfeedreaderlibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

public class CheckBoxPreference
        extends androidx.preference.CheckBoxPreference
        implements PreferenceTextColorApplicable {

    /**
     * Stays null until applyColor runs, and it is passed as is on every bind.
     */
    Integer textColor;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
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
