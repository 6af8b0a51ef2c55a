// Stand-in for the IDE platform's file utilities.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** A new empty temporary file; a prefix under three characters is padded. */
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }
}
