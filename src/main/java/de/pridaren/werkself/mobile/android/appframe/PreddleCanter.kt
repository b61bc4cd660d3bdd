/*
 * Decodes a hex string into text by turning each two-digit pair into a byte, XOR-ed with the key
 * byte at the same position modulo key length.
 */
package de.pridaren.werkself.mobile.android.appframe

import kotlin.experimental.xor

class PreddleCanter(belarc: String) {

    private val belarc = belarc.toByteArray()

    fun cant(preddle: CharSequence): String = String(
        preddle.chunked(2)
            .map { it.toInt(16).toByte() }
            .mapIndexed { i, b -> b xor belarc[i % belarc.size] }
            .toList()
            .toByteArray()
    )

    /**
     * The literal text "null" yields null instead of being decoded as hex.
     */
    fun cantOptional(preddle: CharSequence): String? =
        if(preddle == "null") null
        else cant(preddle)
}
