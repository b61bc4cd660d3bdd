/*
 * A preference screen loaded from R.xml.preferences; the hosting activity reads its values back
 * from the default shared preferences. Initial values come from the fragment arguments, and later
 * ones from onDataChanged when the user picks an account. editSharedPreferences writes both into
 * the shared preferences and the visible preferences. While resumed, it listens for changes to
 * refresh the name and update frequency summaries. It shows its own dialogs for the number picker
 * and color preferences, and passes a valid text_color argument to four preferences.
 */
package com.cyneria.calfeedreaderlibrary;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.rarepebble.colorpicker.ColorPreference;

import java.util.ArrayList;
import java.util.List;

import de.pridaren.werkself.mobile.android.R;

public class CyneriaPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, CyneriaPreferencesActivity.UserDataListener {
    public static final String TAG = "CyneriaPreferencesFragment";

    /**
     * Seeded from the arguments or from a picked account, all held as strings. A null value leaves
     * that preference as it is.
     */
    private String calendarName;
    private String calfeedColor;
    private String shouldImportAlarms;
    private String updatesFrequency;

    private String shouldImportAlarmsKey;
    private String prefUpdatesFrequencyKey;
    private String prefNameKey;
    private String prefColorKey;
    private String textColor;

    /**
     * Looks preferences up by key, so it needs the screen loaded by onCreatePreferences; it runs
     * from onViewCreated and onDataChanged. The name is written as a string. The alarm flag goes
     * through Boolean.parseBoolean, so only "true" in any case counts as true. The color goes
     * through Color.parseColor, so "#FF0000" becomes 0xFFFF0000. The frequency goes through the
     * picker's setValue, which persists it; Integer.parseInt throws on a non-numeric string.
     */
    private void editSharedPreferences() {
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (calendarName != null) {
            preferences.edit().putString(prefNameKey, calendarName).apply();
        }
        Preference namePreference = findPreference(prefNameKey);
        // A null name shows the default summary text instead.
        namePreference.setSummary(calendarName == null ?
                getString(R.string.preferences_name_summary) : calendarName);
        if (updatesFrequency != null) {
            NumberPickerPreference updatesPreference = findPreference(getString(R.string.preferences_updates_key));
            updatesPreference.setValue(Integer.parseInt(updatesFrequency));
            updatesPreference.updateSummary();
        }
        if (shouldImportAlarms != null) {
            preferences.edit().putBoolean(shouldImportAlarmsKey
                    , Boolean.parseBoolean(shouldImportAlarms)).apply();
            androidx.preference.CheckBoxPreference checkBoxPreference =
                    findPreference(shouldImportAlarmsKey);
            checkBoxPreference.setChecked(Boolean.parseBoolean(shouldImportAlarms));
        }
        if (calfeedColor != null) {
            preferences.edit().putInt(prefColorKey, Color.parseColor(calfeedColor)).apply();
        }
    }

    /**
     * Any exception from Color.parseColor counts as invalid, such as an unknown color name or a
     * hex string of the wrong length.
     */
    private boolean isValidColor(String color) {
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the arguments the activity prepared; getArguments must be non-null, which
     * showCyneriaPreferencesFragment ensures.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Color, reminders and frequency arrive as strings too, because the activity copies them
        // from account user data.
        calendarName = getArguments().getString("calendar_name");
        calfeedColor = getArguments().getString("color");
        shouldImportAlarms = getArguments().getString("reminders");
        updatesFrequency = getArguments().getString("updates_frequency");
        textColor = getArguments().getString("text_color");
        prefNameKey = getString(R.string.preferences_name_key);
        prefUpdatesFrequencyKey = getString(R.string.preferences_updates_key);
        prefColorKey = getString(R.string.preferences_color_key);
        shouldImportAlarmsKey = getString(R.string.preferences_event_alarms_key);

        // Loading the screen here is what lets the later findPreference calls in
        // editSharedPreferences and onViewCreated succeed.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onDataChanged(String name, String color, String updatesFrequency, String shouldImportAlarms) {
        this.calendarName = name;
        this.calfeedColor = color;
        this.shouldImportAlarms = shouldImportAlarms;
        this.updatesFrequency = updatesFrequency;
        editSharedPreferences();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Removes any leftover dialog with the same tag first, so only one picker dialog is open
        // at a time.
        if (preference instanceof NumberPickerPreference) {
            final FragmentManager fragmentManager = getParentFragmentManager();
            final Fragment fragment =
                    fragmentManager.findFragmentByTag("NumberPickerPreferenceDialog");
            if (fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment).commit();
            }
            final PreferenceDialogFragmentCompat dialogFragment =
                    NumberPickerPreference.NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            // The dialog finds its preference through this target fragment and the key given to
            // newInstance.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(fragmentManager, "NumberPickerPreferenceDialog");
        } else if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).showDialog(this, 0);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered only while resumed. Writes made in onViewCreated, which runs
        // before onResume, don't reach it, so editSharedPreferences sets those summaries itself.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the name and update frequency keys have summaries to refresh. For example, a stored
        // frequency of 3 is formatted into the updates summary, and a missing one shows 1.
        if (key.equals(prefNameKey)) {
            Preference preference = findPreference(key);
            preference.setSummary(sharedPreferences.getString(key, calendarName));
        } else if (key.equals(prefUpdatesFrequencyKey)) {
            Preference preference = findPreference(key);
            preference.setSummary(String.format(getActivity().getString(R.string.preferences_updates_summary),
                    sharedPreferences.getInt(key, 1)));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editSharedPreferences();
        // Example: text_color "#FFFFFF" is parsed once and stored in the update frequency, color,
        // name and alarms preferences, each cast to PreferenceTextColorApplicable. An invalid
        // string leaves their default colors.
        if (isValidColor(textColor)) {
            int color = Color.parseColor(textColor);
            List<String> textColorKeys = new ArrayList<>();
            textColorKeys.add(getString(R.string.preferences_updates_key));
            textColorKeys.add(getString(R.string.preferences_color_key));
            textColorKeys.add(getString(R.string.preferences_name_key));
            textColorKeys.add(getString(R.string.preferences_event_alarms_key));
            for (String key : textColorKeys) {
                final PreferenceTextColorApplicable textApplicable =
                        (PreferenceTextColorApplicable) findPreference(key);
                textApplicable.applyColor(color);
            }
        }
    }

}
