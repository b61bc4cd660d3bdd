/*
 * Result holding a raw string that is used as is, or the text null when absent.
 */
package de.pridaren.werkself.mobile.android.webext

class RawResult(value: String?): Result(value) {
  override fun toString(): String {
    return value as? String ?: "null"
  }
}
