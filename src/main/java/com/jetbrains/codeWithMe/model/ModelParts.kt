/*
 * Declares serializable model values that each hold a single name, and a kotlinx serializer that
 * carries a URI as its string form.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class Feature(val name: String)

@Serializable
data class Entry(val name: String)

@Serializable
data class Artifact(val name: String)

@Serializable
data class Platform(val name: String)

@Serializable
data class Extension(val name: String)

@Serializable
data class SourceType(val name: String)

@Serializable
data class Credentials(val name: String)

/**
 * Writes a URI with toString and reads it back through the URI constructor, so a malformed string
 * fails with URISyntaxException while decoding.
 */
object UriSerializer : KSerializer<URI> {
  /**
   * A primitive string descriptor, so formats encode the URI as a plain string value.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
