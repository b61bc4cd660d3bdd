package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.appframe.HttpException

/**
 * Der Refresh-Token ist abgelaufen oder ungültig. Der Nutzer muss sich neu anmelden.
 */
class AccessTokenException(message: String? = null, statusCode: Int = 0, cause: Throwable? = null) : HttpException(statusCode, message, cause)
