/*
 * Wraps a JSONObject describing a logo image: an id, name, extension and caption, plus a primary
 * and a fallback source string for each of six sizes. primarySource maps a RemoteImageSize to the
 * matching primary source and returns null when that source is absent.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import de.pridaren.werkself.mobile.android.util.long
import de.pridaren.werkself.mobile.android.util.nullableString

import org.json.JSONObject

class RemoteLogo(jsonObject: JSONObject) {
    /**
     * id uses the non-nullable long delegate, unlike every other property here.
     */
    val id by jsonObject.long
    val sizeExtraLargePrimarySource by jsonObject.nullableString
    val sizeExtraLargeFallbackSource by jsonObject.nullableString
    val sizeLargePrimarySource by jsonObject.nullableString
    val sizeLargeFallbackSource by jsonObject.nullableString
    val sizeMediumPrimarySource by jsonObject.nullableString
    val sizeMediumFallbackSource by jsonObject.nullableString
    val sizeSmallPrimarySource by jsonObject.nullableString
    val sizeSmallFallbackSource by jsonObject.nullableString
    val sizeExtraSmallPrimarySource by jsonObject.nullableString
    val sizeExtraSmallFallbackSource by jsonObject.nullableString
    val sizeZeroPrimarySource by jsonObject.nullableString
    val sizeZeroFallbackSource by jsonObject.nullableString
    val name by jsonObject.nullableString
    val extension by jsonObject.nullableString
    val caption by jsonObject.nullableString

    /**
     * The when has no else branch, so it must name every RemoteImageSize constant, and adding one
     * breaks compilation until it is mapped. Fallback sources are not consulted here.
     */
    fun primarySource(imageSize: RemoteImageSize): String? = when(imageSize) {
        // Q maps to the zero-size source, which sits apart from the XS to XL sequence.
        RemoteImageSize.Q -> sizeZeroPrimarySource
        RemoteImageSize.XS -> sizeExtraSmallPrimarySource
        RemoteImageSize.S -> sizeSmallPrimarySource
        RemoteImageSize.M -> sizeMediumPrimarySource
        RemoteImageSize.L -> sizeLargePrimarySource
        RemoteImageSize.XL -> sizeExtraLargePrimarySource
    }
}
