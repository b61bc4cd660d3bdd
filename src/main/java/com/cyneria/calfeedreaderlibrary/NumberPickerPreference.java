/*
 * A dialog preference holding an update frequency as an int, persisted through the preference's
 * own storage, with a summary that shows it. Its companion dialog fragment builds a centered
 * NumberPicker limited to 1 through 24 and seeds it from getValue. On a positive close it offers
 * the value to the change listener, then to setValue, which persists it and refreshes the summary.
 * Both setValue and getValue turn 0 into 1.
 */
package com.cyneria.calfeedreaderlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import de.pridaren.werkself.mobile.android.R;

public class NumberPickerPreference extends DialogPreference implements PreferenceTextColorApplicable {

    private static final String TAG = "NumberPickerPreference";

    /**
     * Changed only through setValue, so it is 0 only before the first call.
     */
    private int value;

    /**
     * Stays null until applyColor runs, and it is passed to PreferenceUtils on every bind.
     */
    private Integer textColor;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void applyColor(int color) {
        textColor = color;
    }

    int getValue() {
        return value == 0 ? 1 : value;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        PreferenceUtils.setTitleAndSummaryColors(holder, textColor);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, or 1 if it is missing.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Ignores the default from onGetDefaultValue and uses the stored int, or 1 if none is
        // stored. setValue then writes it back and sets the summary.
        setValue(getPersistedInt(1));
    }

    void setValue(int value) {
        if (value == 0) {
            value = 1;
        }
        this.value = value;
        persistInt(this.value);
        updateSummary();
    }

    void updateSummary() {
        // The summary resource is a format string filled with the value, for example 6.
        setSummary(String.format(getContext().getString(R.string.preferences_updates_summary), getValue()));
    }

    public static class NumberPickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

        private NumberPicker picker;

        public static NumberPickerPreferenceDialogFragmentCompat newInstance(String key) {
            final NumberPickerPreferenceDialogFragmentCompat fragment =
                    new NumberPickerPreferenceDialogFragmentCompat();
            // The base dialog fragment reads this key argument to find its preference.
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            // picker already exists, because the base class creates the dialog view before binding
            // it.
            picker.setMinValue(1);
            picker.setMaxValue(24);
            final NumberPickerPreference pref = (NumberPickerPreference) getPreference();
            picker.setValue(pref.getValue());
        }

        @Override
        protected View onCreateDialogView(Context context) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            picker = new NumberPicker(context);
            picker.setLayoutParams(params);

            FrameLayout dialogView = new FrameLayout(context);
            dialogView.addView(picker);

            return dialogView;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                int value = picker.getValue();
                final NumberPickerPreference preference = ((NumberPickerPreference) getPreference());
                // If the change listener rejects the value, nothing is saved.
                if (preference.callChangeListener(value)) {
                    preference.setValue(value);
                }
            }
        }
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
