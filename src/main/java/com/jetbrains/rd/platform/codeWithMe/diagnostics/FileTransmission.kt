/*
 * Sends and receives files between the two sides, with a sender and a receiver pairing up through
 * the same request; fetchFile pulls a file by its remote path, or gives null.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

/** Moves files between the two sides of a connection. */
interface FileTransmission {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  suspend fun fetchFile(remoteFileSystemIndependentPath: String): File?
}
