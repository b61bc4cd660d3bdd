/*
 * Lists the consent UI event states: none, initialized and accepted.
 */
package de.pridaren.werkself.mobile.android.consent

enum class ConsentUiEvent {
    NONE,
    INITIALIZED,
    ACCEPTED
}
