/*
 * Implemented by preferences that accept a title and summary text color.
 */
package com.cyneria.calfeedreaderlibrary;

public interface PreferenceTextColorApplicable {
    void applyColor(int color);
}
