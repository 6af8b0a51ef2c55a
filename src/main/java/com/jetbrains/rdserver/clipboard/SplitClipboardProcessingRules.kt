/*
 * Converts clipboard data between AWT Transferable objects and the ClipboardContent model, in both
 * directions. Going into the model, the text comes from the string flavor, and the files come from
 * the remote file list flavor, or else from the local file list tagged with the current side.
 * Coming out of the model, the text is always restored and the files are filtered by origin. Every
 * read goes through one extension that turns any failure into null.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

fun wrapClipboardTransferableIntoModel(
    content: Transferable?,
    internal: Boolean,
): ClipboardContent {
    // Missing or unreadable text becomes an empty string, so the model always carries text.
    val clipboardText = content.extractTransferDataOfType<String>(DataFlavor.stringFlavor) ?: ""

    val uploadingCandidates = chooseUploadingCandidates(content)

    return ClipboardContent(
        text = clipboardText,
        remoteFiles = uploadingCandidates,
        internal
    )
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
    // Files that already carry a remote address take precedence over local files
    val remoteFiles = content.extractTransferDataOfType<List<RemoteFileAddress>>(remoteFileListDataFlavor)

    if (!remoteFiles.isNullOrEmpty()) return remoteFiles

    val localFiles = content.extractTransferDataOfType<List<File>>(DataFlavor.javaFileListFlavor) ?: emptyList()

    return localFiles.map { toRemoteFileAddress(it.absolutePath) }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
    // Tags the path with the side this process runs on: Host on a remote dev host, Client
    // otherwise.
    val currentOrigin = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
    return RemoteFileAddress(localFilePath, currentOrigin)
}

fun extractClipboardTransferableFromModel(
    model: ClipboardContent,
    acceptableOrigin: SplitIde,
): Transferable {
    val textTransferable = StringSelection(model.text)
    // If no file matches the requested origin, the caller gets only the plain text selection.
    val filesTransferable = model.remoteFiles.filter { it.origin == acceptableOrigin }
      .let { if (it.isEmpty()) null else RemoteFileListTransferable(it) }

    return if (filesTransferable == null) {
        textTransferable
    }
    else {
        CompoundTransferable(arrayOf(textTransferable, filesTransferable))
    }
}

@RequiresEdt
inline fun <reified T : Any> Transferable?.extractTransferDataOfType(flavor: DataFlavor): T? {
    // Returns null early, without calling getTransferData, for a null transferable or an
    // unsupported flavor.
    if (this == null || !isDataFlavorSupported(flavor)) return null
    return try {
        // The as? cast returns null instead of throwing when the data has another type.
        getTransferData(flavor) as? T
    }
    catch (e: UnsupportedFlavorException) {
        null
    }
    catch (e: IOException) {
        null
    }
}
