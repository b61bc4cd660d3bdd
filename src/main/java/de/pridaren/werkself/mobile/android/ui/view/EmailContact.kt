package de.pridaren.werkself.mobile.android.ui.view

/**
 * A picked contact: its email row and, when the name lookup succeeded, the structured name.
 */
data class EmailContact(
    val contactId: Long,
    val email: String?,
    val name: String?,
    val firstName: String? = null,
    val lastName: String? = null,
)
