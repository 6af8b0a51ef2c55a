/*
 * Holds one session's configuration as an immutable serializable value; only title, url, source,
 * primary and secondary lack defaults.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input, but a missing required field
 * makes decoding fail.
 */
@Serializable
data class SessionConfig(
    val title: String,
    val url: String,
    val source: SourceType,
    val subtitle: String? = null,
    val description: String? = null,
    val primary: Artifact,
    val secondary: Artifact,

    val enabled: Boolean = false,
    val paths: List<Artifact>? = null,
    val parent: Artifact? = null,
    val settings: Extension? = null,
    val tags: Set<Feature>? = null,
    val flag: Boolean? = null,
    val author: String? = null,
    val headers: Map<String,String>? = null,
    val token: String? = null,
    val enabledFlag: Boolean? = null
)
