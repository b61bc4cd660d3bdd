/*
 * Lets kotlinx.serialization store java.net.URI values as plain strings: serialize writes the
 * URI's toString() form, and deserialize parses the decoded string back with URI.create.
 */
package de.pridaren.werkself.mobile.android.util

import java.net.URI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class URISerializer : KSerializer<URI> {
  override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): URI {
    // URI.create throws IllegalArgumentException on malformed text instead of returning null.
    return URI.create(decoder.decodeString())
  }

  override fun serialize(encoder: Encoder, value: URI) {
    encoder.encodeString(value.toString())
  }
}
