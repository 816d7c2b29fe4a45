// Stand-in for Android's print spooler: the host's side of android.printservice.IPrintServiceClient,
// which the print framework hands to a PrintService. It holds print jobs, records their states
// and the printers the service adds and removes. Members the framework does not call do nothing.
package com.example.thermalprintservice

import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintServiceClient

import java.io.FileOutputStream

class PrintSpooler : IPrintServiceClient.Stub() {
    val jobs = mutableMapOf<PrintJobId, PrintJobInfo>()
    val documents = mutableMapOf<PrintJobId, ByteArray>()
    /** Each setPrintJobState as (state, error), in order. */
    val states = mutableListOf<Pair<Int, String?>>()
    val added = mutableListOf<PrinterInfo>()
    val removed = mutableListOf<PrinterId>()

    override fun getPrintJobInfos(): List<PrintJobInfo> = ArrayList(jobs.values)

    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]

    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        val job = jobs[id] ?: return false
        states.add(state to error)
        job.state = state
        return true
    }

    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        fd.use { FileOutputStream(it.fileDescriptor).write(documents[id] ?: ByteArray(0)) }
    }

    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        printers.list.forEach { added.add(it as PrinterInfo) }
    }

    override fun onPrintersRemoved(printerIds: ParceledListSlice<*>) {
        printerIds.list.forEach { removed.add(it as PrinterId) }
    }

    override fun setPrintJobTag(id: PrintJobId, tag: String?): Boolean = false
    override fun setProgress(id: PrintJobId, progress: Float) {}
    override fun setStatus(id: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(id: PrintJobId, res: Int, pkg: CharSequence?) {}
    override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
}
