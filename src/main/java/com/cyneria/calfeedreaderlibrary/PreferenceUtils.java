package com.cyneria.calfeedreaderlibrary;

import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

public class PreferenceUtils {

    /**
     * Sets the title and summary text color of the preference to accentColor.
     *
     * @param holder: The {@link PreferenceViewHolder} to modify.
     * @param accentColor: A Packed RGB integer to use for color or null to leave the colors
     *                   unchanged.
     */
    public static void setTitleAndSummaryColors(
            PreferenceViewHolder holder,
            @Nullable Integer accentColor
    ) {
        // A null accentColor leaves both views at their theme colors; no lookup is done at all.
        if (accentColor != null) {
            TextView titleTextView =
                    holder.itemView.findViewById(android.R.id.title);
            TextView summaryTextView =
                    holder.itemView.findViewById(android.R.id.summary);
            // Both views are assumed present in the preference layout; the title and summary
            // always get the same color.
            titleTextView.setTextColor(accentColor);
            summaryTextView.setTextColor(accentColor);
        }
    }
}
