/*
 * Error categories whose string value errorData writes as the type field.
 */
package de.pridaren.werkself.mobile.android.webext

enum class ErrorDataType(val value: String) {
  UNKNOWN("unknown"),
  OFFLINE("offline")
}
