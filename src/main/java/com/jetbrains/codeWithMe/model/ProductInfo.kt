/*
 * Holds one product build's serializable description: its codes and versions, the downloadable
 * artifacts (client, runtime, launcher, symbols), the platform, extension and feature set.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without a default value, such as buildNumber, artifacts and features,
 * are expected in the input, while the defaulted artifact fields may be absent.
 */
@Serializable
data class ProductInfo(
    val productCode: String,
    val version: String,
    val jreArtifact: Artifact? = null,
    val clientArtifact: Artifact? = null,
    val buildNumber: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR) val compatibleClientUrl: String,
    val jreVersion: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR) val compatibleJreUrl: String?,
    val platform: Platform? = null,
    val artifacts: List<Artifact>,
    val symbolsArtifact: Artifact? = null,
    val extension: Extension? = null,
    val features: Set<Feature>,
    val ideVersion: String? = null,
    val ideBuild: String? = null,
    val launcherArtifact: Artifact? = null,
) {
  /**
   * The empty companion object lets extension functions be declared as ProductInfo.Companion
   * members and called on the class name.
   */
  companion object
}
