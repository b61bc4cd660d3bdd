package de.pridaren.werkself.mobile.android.webext

fun JsNativeBridge.openModal(type: String) {
  ModalOpenRequest(type).submit(this)
}

/**
 * Shorthand for the "gimbal" modal type.
 */
fun JsNativeBridge.openGimbalModal() {
  ModalOpenRequest("gimbal").submit(this)
}
