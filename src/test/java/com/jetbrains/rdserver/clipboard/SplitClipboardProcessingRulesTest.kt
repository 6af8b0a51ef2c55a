/*
 * Checks converting between AWT Transferables and ClipboardContent in both directions.
 * wrapClipboardTransferableIntoModel turns text and files into the model, and
 * extractClipboardTransferableFromModel offers the text back with only the files of the accepted
 * side. transferable builds test data from lambdas, so a flavor can be made to throw on read.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(10)
class SplitClipboardProcessingRulesTest {
    private fun transferable(vararg data: Pair<DataFlavor, () -> Any>) = object : Transferable {
        override fun getTransferDataFlavors() = data.map { it.first }.toTypedArray()
        override fun isDataFlavorSupported(flavor: DataFlavor) = data.any { it.first == flavor }
        // Each read calls the flavor's lambda again, and a flavor that was not given throws
        // NoSuchElementException from first.
        override fun getTransferData(flavor: DataFlavor) = data.first { it.first == flavor }.second()
    }

    private val file = File("a.txt")
    /**
     * The wrapper is expected to produce this for a local file: the relative file's absolute path,
     * marked as Client.
     */
    private val localAddress = listOf(RemoteFileAddress(file.absolutePath, SplitIde.Client))
    private val hostFiles = listOf(RemoteFileAddress("/h", SplitIde.Host))

    @Test
    fun `wraps text and local files as this side's, a remote file list wins`() {
        val local = transferable(DataFlavor.stringFlavor to { "t" }, DataFlavor.javaFileListFlavor to { listOf(file) })
        assertEquals(ClipboardContent("t", localAddress, true), wrapClipboardTransferableIntoModel(local, true))
        // The text still comes from the local part, but the remote file list replaces its local
        // files.
        val both = CompoundTransferable(arrayOf(local, RemoteFileListTransferable(hostFiles)))
        assertEquals(ClipboardContent("t", hostFiles, false), wrapClipboardTransferableIntoModel(both, false))
    }

    @Test
    fun `extracts text with the files of the accepted origin only`() {
        val model = ClipboardContent("t", hostFiles + RemoteFileAddress("/c", SplitIde.Client), false)
        val extracted = extractClipboardTransferableFromModel(model, SplitIde.Host)
        assertEquals("t", extracted.getTransferData(DataFlavor.stringFlavor))
        assertEquals(hostFiles, extracted.getTransferData(remoteFileListDataFlavor))
        // When no file belongs to the Client side, there is no file flavor at all rather than an
        // empty list.
        val textOnly = extractClipboardTransferableFromModel(ClipboardContent("t", hostFiles, false), SplitIde.Client)
        assertFalse(textOnly.isDataFlavorSupported(remoteFileListDataFlavor))
        assertEquals("t", textOnly.getTransferData(DataFlavor.stringFlavor))
    }

    @Test
    fun `no content gives empty text and no files`() =
        assertEquals(ClipboardContent("", emptyList(), false), wrapClipboardTransferableIntoModel(null, false))

    @Test
    fun `a flavor whose data throws counts as absent`() {
        val failing = transferable(
            DataFlavor.stringFlavor to { throw IOException() },
            remoteFileListDataFlavor to { throw UnsupportedFlavorException(remoteFileListDataFlavor) },
            DataFlavor.javaFileListFlavor to { listOf(file) },
        )
        // Failed text reads give empty text, and the failed remote list leaves the local file in
        // use.
        assertEquals(ClipboardContent("", localAddress, false), wrapClipboardTransferableIntoModel(failing, false))
    }
}
