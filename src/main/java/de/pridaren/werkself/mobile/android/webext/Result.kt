package de.pridaren.werkself.mobile.android.webext

/**
 * Sealed so every result kind is known here; toString of each subclass yields the JSON text
 * spliced into responses.
 */
sealed class Result(open val value: Any?)
