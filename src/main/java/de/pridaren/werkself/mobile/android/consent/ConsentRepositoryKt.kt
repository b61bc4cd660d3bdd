@file:JvmName("ConsentRepositoryKt")

package de.pridaren.werkself.mobile.android.consent

/**
 * Null means no decision has been stored yet; an empty set means none of the services is
 * consented.
 */
typealias ConsentedServices = Set<String>?
