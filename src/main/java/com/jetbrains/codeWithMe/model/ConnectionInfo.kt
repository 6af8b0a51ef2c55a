/*
 * Holds one serializable connection record, with both URIs encoded by UriSerializer.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Only properties with defaults may be missing when decoding; name, uri, alternateUri, flags and
 * entries must be present.
 */
@Serializable
data class ConnectionInfo(
  val name: String,
  val title: String? = null,
  @Serializable(with = UriSerializer::class)
  val uri: URI,
  @Serializable(with = UriSerializer::class)
  val alternateUri: URI,
  val credentials: Credentials? = null,
  val flags : Set<Feature>,
  val label: String? = null,
  val entries: List<Entry>,
  val port: Int? = null,
  val options: Artifact? = null,
) {
  companion object
}
