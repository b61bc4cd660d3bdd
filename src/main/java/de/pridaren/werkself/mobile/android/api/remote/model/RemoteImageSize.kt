/*
 * Names six image sizes: XS through XL, plus Q.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

enum class RemoteImageSize {
    XS,
    S,
    M,
    L,
    XL,
    Q
}
