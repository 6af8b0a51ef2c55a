/*
 * Puts lists of remote file addresses on the AWT clipboard. RemoteFileListTransferable offers its
 * list under exactly one custom flavor, and CompoundTransferable merges several transferables so
 * that one clipboard entry offers all of their flavors.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * The class parameter makes java.util.List the representation class. Matching uses
 * DataFlavor.equals, so a flavor built from the same MIME string also matches.
 */
val remoteFileListDataFlavor: DataFlavor = DataFlavor("application/x-remote-file-list; class=java.util.List", "Remote file list")

class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == remoteFileListDataFlavor

    override fun getTransferData(flavor: DataFlavor): Any {
        if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
        return files
    }
}

class CompoundTransferable(private val transferables: Array<Transferable>) : Transferable {
    /**
     * distinct drops flavors that several parts offer, keeping the first-seen order.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> =
        transferables.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = transferables.any { it.isDataFlavorSupported(flavor) }

    /**
     * The first transferable in array order that supports the flavor supplies the data; if none
     * supports it, UnsupportedFlavorException is thrown.
     */
    override fun getTransferData(flavor: DataFlavor): Any =
        (transferables.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor))
            .getTransferData(flavor)
}
