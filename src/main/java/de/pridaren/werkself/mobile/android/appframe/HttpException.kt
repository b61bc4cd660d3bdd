/*
 * Exception that carries an HTTP status code, which is 0 when none is given; it is open for
 * subclasses.
 */
package de.pridaren.werkself.mobile.android.appframe

open class HttpException(
    val statusCode: Int = 0,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
