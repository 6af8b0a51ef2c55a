package com.jetbrains.rd.platform.codeWithMe

/** The texts of the split-mode UI. Their resource file is not in this source: a key stands for its own text. */
object PlatformSplitBundle {
  /**
   * Returns [key] itself, so message("a.b") is "a.b".
   */
  fun message(key: String): String = key
}
