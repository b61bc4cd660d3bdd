package de.pridaren.werkself.mobile.android.util

/**
 * Computed on every access from the runtime class, so subclasses get their own name.
 */
val Any.TAG: String
	get() {
		return this::class.java.findSuitableName()
	}

// Anonymous classes have a blank simple name, so the enclosing class is used instead.
fun Class<*>.findSuitableName(): String {
	val name = simpleName.takeIf {
		it.isNotBlank()
	} ?: enclosingClass?.let {
		it.findSuitableName()
	} ?: "Unresolved class tag"
	return name
}
