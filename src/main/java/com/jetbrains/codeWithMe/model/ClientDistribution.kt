/*
 * Describes a downloadable client distribution as a kotlinx-serializable record holding name,
 * version, download URLs, feature modules and optional dependencies and tags.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Referencing url or jreUrl from Kotlin code fails to compile because of the error-level
 * deprecations, yet both remain constructor properties, so serialization still reads and writes
 * them.
 */
@Serializable
data class ClientDistribution(
  val name: String,
  val version: String,
  @Deprecated(
    "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val url: String,
  val clientUrl: String?,
  @Deprecated(
    "Do not use, only compatibleJreUrl defines a unique ID for jre",
    level = DeprecationLevel.ERROR
  )
  val jreUrl: String?,
  val modules: Set<Feature>,
  val dependencies: List<Entry>? = null,
  val jreTag: String? = null,
  val clientTag: String? = null
)
