/*
 * Runs an Android print service for one Bluetooth printer whose address and name come from the
 * PrinterPrefs shared preferences. The discovery session publishes that printer with fixed
 * capabilities. A queued job is started and handed to a worker thread, which copies the PDF,
 * renders each page to a 576-pixel-wide bitmap, converts it with EscPosConverter and sends the
 * rasters through BluetoothConnectionManager. The job's outcome is posted back to the main looper.
 */
package com.example.thermalprintservice

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log

import java.io.File
import java.io.FileInputStream

class ThermalPrintService : PrintService() {

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        return ThermalPrinterDiscoverySession()
    }

    /**
     * Only a job still in the queued state is cancelled; once onPrintJobQueued has started it, the
     * worker thread keeps running.
     */
    override fun onRequestCancelPrintJob(printJob: PrintJob?) {
        Log.d("ThermalPrintService", "Print job cancelled")
        if (printJob?.isQueued == true) {
            printJob.cancel()
        }
    }

    override fun onPrintJobQueued(printJob: PrintJob?) {
        Log.d("ThermalPrintService", "Print job queued")
        // Jobs that are null or no longer queued are ignored; start() moves the job out of the
        // queued state before its worker thread begins.
        if (printJob != null && printJob.isQueued) {
            printJob.start()
            processPrintJob(printJob)
        }
    }

    /**
     * Returns at once; every path in the thread ends by posting complete() or fail() for the job.
     */
    private fun processPrintJob(job: PrintJob) {
        // PrintJob and PrintDocument may only be used on the main thread: the data is taken here,
        // and complete() and fail() are posted back to it.
        val pfd = job.document.data
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                if (pfd == null) {
                    Log.e("ThermalPrintService", "Document data null")
                    main.post { job.fail("Failed to read document") }
                    return@Thread
                }

                // PdfRenderer seeks its descriptor and the data is a pipe, so it reads a copy in
                // cacheDir, unlinked as soon as it is open.
                val file = File.createTempFile("print", ".pdf", cacheDir)
                // The whole document is copied before PdfRenderer is created, and use closes the
                // temp file's output stream afterwards.
                file.outputStream().use { FileInputStream(pfd.fileDescriptor).copyTo(it) }
                val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { file.delete() })
                val pageCount = renderer.pageCount
                val bitImages = mutableListOf<ByteArray>()
                
                for (i in 0 until pageCount) {
                    try {
                        val page = renderer.openPage(i)
                        val targetWidth = 576
                        // Height keeps the page's aspect ratio in integer math: a 595 by 842 point
                        // A4 page gives 842 * 576 / 595 = 815 rows, the fraction dropped.
                        val targetHeight = page.height * targetWidth / page.width
                        
                        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        // A new ARGB_8888 bitmap is transparent, so the white fill makes areas the
                        // page leaves unpainted white before conversion.
                        canvas.drawColor(Color.WHITE)
                        try {
                            // With null clip and transform, render() scales the page to fill the
                            // whole 576-pixel bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        } finally {
                            page.close()
                        }
                        
                        val raster = EscPosConverter.bitmapToRaster(bitmap)
                        bitImages.add(raster)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // One failing page fails the whole job before anything is sent; the
                        // renderer and the descriptor are closed here because the return skips the
                        // closes after the loop.
                        main.post { job.fail("Error rendering PDF") }
                        renderer.close()
                        pfd.close()
                        return@Thread
                    }
                }
                
                renderer.close()
                pfd.close()

                val prefs = getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE)
                val address = prefs.getString("printer_mac", null)
                
                // A missing printer_mac or a zero-page document fails the job without touching
                // Bluetooth.
                if (address != null && bitImages.isNotEmpty()) {
                    try {
                        val btManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        val adapter = btManager.adapter
                        // getRemoteDevice rejects a malformed address with
                        // IllegalArgumentException, which the general catch below turns into a
                        // fail() carrying its message.
                        val device = adapter.getRemoteDevice(address)
                        val connectionManager = BluetoothConnectionManager(device)
                        
                        // Order matters: initialize, then every page raster, then feed, then
                        // close; the job is marked complete only after the connection is closed.
                        // It fails if a write fails; sending stops at the first failure.
                        if (connectionManager.connect()) {
                            // Initialize Printer
                            var sent = connectionManager.sendData(EscPosConverter.initializePrinter())
                            
                            // Send Images
                            for (image in bitImages) {
                                sent = sent && connectionManager.sendData(image)
                            }
                            
                            // Feed paper
                            sent = sent && connectionManager.sendData(EscPosConverter.feedLines(4))
                            
                            // close() sleeps 400 ms first, so the job's result is posted only
                            // after that wait and the socket close.
                            connectionManager.close()
                            main.post { if (sent) job.complete() else job.fail("Error sending data to printer") }
                        } else {
                            Log.e("ThermalPrintService", "Bluetooth connection failed")
                            main.post { job.fail("Error connecting to printer. Is it on?") }
                        }
                    } catch (e: SecurityException) {
                        // SecurityException is caught before the general Exception so missing
                        // Bluetooth permission gets its own message.
                        Log.e("ThermalPrintService", "Security exception", e)
                        main.post { job.fail("Bluetooth permissions missing") }
                    } catch (e: Exception) {
                        Log.e("ThermalPrintService", "General exception", e)
                        main.post { job.fail("Bluetooth error: ${e.message}") }
                    }
                } else {
                    Log.e("ThermalPrintService", "No MAC or empty images")
                    main.post { job.fail("No printer configured or empty document") }
                }

            } catch (e: Exception) {
                // Reached for failures outside the inner catches, such as copying the data or
                // opening the renderer; e.message may be null, and it is passed to fail() as is.
                Log.e("ThermalPrintService", "Top level exception", e)
                pfd?.close()
                main.post { job.fail(e.message) }
            }
        }.start()
    }

    /**
     * Each callback reads PrinterPrefs again, so the published printer follows the current saved
     * address and name; generatePrinterId turns the address into the printer's id, so one address
     * gives the same id in every callback.
     */
    inner class ThermalPrinterDiscoverySession : PrinterDiscoverySession() {
        override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
            val prefs = getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE)
            val address = prefs.getString("printer_mac", null)
            val name = prefs.getString("printer_name", "Impresora Tienda Demo")
            
            if (address != null) {
                val printerId = generatePrinterId(address)
                val capabilities = buildCapabilities(printerId)
                
                val printerInfo = PrinterInfo.Builder(printerId, name ?: "Impresora Tienda Demo", PrinterInfo.STATUS_IDLE)
                    .setCapabilities(capabilities)
                    .build()
                
                if (isPrinterDiscoveryStarted) {
                    addPrinters(listOf(printerInfo))
                }
            }
        }

        override fun onStopPrinterDiscovery() {
        }

        /**
         * Only the saved printer is re-published, and only when it is among the ids asked about;
         * other ids get no answer, and with no saved address every requested id is removed.
         */
        override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
            val prefs = getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE)
            val address = prefs.getString("printer_mac", null)
            val name = prefs.getString("printer_name", "Impresora Tienda Demo")
            
            if (address != null) {
                val validPrinterId = generatePrinterId(address)
                if (printerIds.contains(validPrinterId)) {
                    val capabilities = buildCapabilities(validPrinterId)
                    val printerInfo = PrinterInfo.Builder(validPrinterId, name ?: "Impresora Tienda Demo", PrinterInfo.STATUS_IDLE)
                        .setCapabilities(capabilities)
                        .build()
                    addPrinters(listOf(printerInfo))
                }
            } else {
                removePrinters(ArrayList(printerIds))
            }
        }

        /**
         * Fresh info is added only when the tracked id is the saved printer's; any other id gets
         * no update.
         */
        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            val prefs = getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE)
            val address = prefs.getString("printer_mac", null)
            val name = prefs.getString("printer_name", "Impresora Tienda Demo")
            
            if (address != null && printerId == generatePrinterId(address)) {
                val capabilities = buildCapabilities(printerId)
                val printerInfo = PrinterInfo.Builder(printerId, name ?: "Impresora Tienda Demo", PrinterInfo.STATUS_IDLE)
                    .setCapabilities(capabilities)
                    .build()
                addPrinters(listOf(printerInfo))
            }
        }

        override fun onStopPrinterStateTracking(printerId: PrinterId) {
        }

        override fun onDestroy() {
        }

        /**
         * A4 is the default media among three sizes, 203 DPI is the only resolution and monochrome
         * the only color mode, with zero minimum margins; whatever size is chosen, pages are
         * rendered 576 pixels wide.
         */
        private fun buildCapabilities(printerId: PrinterId): PrinterCapabilitiesInfo {
            val margins = PrintAttributes.Margins.NO_MARGINS
            return PrinterCapabilitiesInfo.Builder(printerId)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A5, false)
                .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
                .addResolution(PrintAttributes.Resolution("R1", "203 DPI", 203, 203), true)
                .setMinMargins(margins)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                .build()
        }
    }
}
