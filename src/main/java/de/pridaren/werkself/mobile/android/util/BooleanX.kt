/*
 * Boolean helpers: thenAlso runs a block when true and returns the receiver, thenLet
 * short-circuits, and minus means "and not".
 */
package de.pridaren.werkself.mobile.android.util

fun Boolean.thenAlso(block: () -> Unit) = also { if (this) block() }
fun Boolean.thenLet(block: () -> Boolean) = this && block()

infix fun Boolean.minus(other: Boolean) = this && !other
infix fun Boolean.plus(other: Boolean) = this || other
infix fun Boolean.times(other: Boolean) = this && other
