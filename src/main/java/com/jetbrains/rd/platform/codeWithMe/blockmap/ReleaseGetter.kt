package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URI
import java.util.concurrent.RecursiveTask

/** The release that a directory is rebuilt to. */
data class DesiredVersion(val version: String)

/** Fetches the files of [desiredVersion] from `<releasesUrl>/<version>/`. */
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  fun download(name: String): ByteArray =
    URI(releasesUrl).resolve(desiredVersion.version + "/").resolve(name).toURL().openStream().use { it.readAllBytes() }

  companion object {
    /** Where the releases lie: a folder (a `file:` URL) or a server on this machine. */
    @Volatile
    var releasesUrl: String = System.getProperty("codeWithMe.blockmap.releasesUrl", "http://127.0.0.1:8080/")
  }
}

/** Downloads one file of the release; [get] gives its bytes. */
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = releaseGetter.download(name)
}
