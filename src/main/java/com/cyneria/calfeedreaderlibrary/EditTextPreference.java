package com.cyneria.calfeedreaderlibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

/**
 * Text entry preference that takes an optional title and summary text color.
 */
public class EditTextPreference
        extends androidx.preference.EditTextPreference
        implements PreferenceTextColorApplicable {

    Integer textColor;

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyColor(int color) {
        textColor = color;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A null textColor is passed through unchanged when applyColor was never called.
        PreferenceUtils.setTitleAndSummaryColors(holder, textColor);
    }
}
