/*
 * Tests ThermalPrintService by binding it through IPrintService with a PrintSpooler as its client,
 * then checks what the spooler records and what reaches a shadowed Bluetooth socket. Jobs carry
 * PDFs built with PDFBox. The tests check the job states, the ESC/POS bytes written and the
 * printers reported by discovery, validation and state tracking. Every test first runs bind. save
 * replaces the SharedPreferences the service is expected to read, and print pumps the main looper
 * until the job finishes.
 */
package com.example.thermalprintservice

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.PrintService
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

/** Drives the service through IPrintService, as Android's print spooler does. */
@RunWith(RobolectricTestRunner::class)
class ThermalPrintServiceTest {
    /**
     * This is the address that save stores as printer_mac and whose printer id every job targets.
     */
    private val mac = "00:11:22:33:44:55"
    private val spooler = PrintSpooler()
    private lateinit var service: ThermalPrintService
    private lateinit var printService: IPrintService

    @Before
    fun bind() {
        service = Robolectric.setupService(ThermalPrintService::class.java)
        // Wrapping the binder that onBind returns lets the test call the service as the framework
        // does. The idle after setClient lets the main-thread dispatch attach the client before
        // any test step runs.
        printService = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
        printService.setClient(spooler)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun save(vararg values: Pair<String, String>) {
        // clear() makes each save replace every key, so save() with no pairs leaves no
        // printer_mac. commit writes synchronously, so the values are in place before the service
        // acts.
        val editor = service.getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE).edit().clear()
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    private fun discover() {
        printService.createPrinterDiscoverySession()
        printService.startPrinterDiscovery(ArrayList())
        idle()
    }

    /**
     * The job is put into spooler.jobs because setPrintJobState returns false and records nothing
     * for an unknown id. The state is set directly so the cancel test can start from QUEUED or
     * STARTED.
     */
    private fun job(state: Int) = PrintJobInfo().apply {
        setId(PrintJobId())
        setPrinterId(service.generatePrinterId(mac))
        this.state = state
        documentInfo = PrintDocumentInfo.Builder("doc.pdf").build()
    }.also { spooler.jobs[it.id!!] = it }

    private fun device(address: String) =
        service.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)

    private fun socket(address: String): BluetoothSocket = device(address).createRfcommSocketToServiceRecord(UUID.randomUUID())

    /** Queues a job with these bytes as its document and returns each state the spooler saw. */
    private fun print(document: ByteArray): List<Pair<Int, String?>> {
        // print runs several times in one test, so clearing here keeps only this job's states in
        // the returned list.
        spooler.states.clear()
        val info = job(PrintJobInfo.STATE_QUEUED)
        spooler.documents[info.id!!] = document
        printService.onPrintJobQueued(info)
        // info is the same object the spooler mutates in setPrintJobState. The loop ends once its
        // state passes STATE_STARTED (completed, failed or canceled) or after 20 seconds. The
        // sleep gives background work time to run between looper pumps.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            idle()
            Thread.sleep(10)
        } while (info.state <= PrintJobInfo.STATE_STARTED && System.currentTimeMillis() < deadline)
        return spooler.states.toList()
    }

    /** A PDF whose pages have these sizes in points, each dark on its left half. */
    private fun pdf(vararg sizes: PDRectangle): ByteArray = PDDocument().use { document ->
        for (size in sizes) {
            val page = PDPage(size)
            document.addPage(page)
            PDPageContentStream(document, page).use {
                // A filled rectangle over the left half, in PDFBox's default black fill, gives
                // each page a dark left half and a white right half.
                it.addRect(0f, 0f, size.width / 2, size.height)
                it.fill()
            }
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    @Test
    fun printSendsEachPageAsARasterImage() {
        // The pipe buffer holds 1 MiB, which is enough for the whole job because the output is
        // read only after the job ends. A full buffer would block the service's writes.
        val received = PipedInputStream(1 shl 20)
        shadowOf(socket(mac)).setOutputStream(PipedOutputStream(received))
        save("printer_mac" to mac)

        val states = print(pdf(PDRectangle(595f, 842f), PDRectangle(200f, 100f)))

        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_COMPLETED to null), states)
        // Each row is 72 bytes (576 dots). The first 36 bytes are all set (-1) for the dark half.
        // The expected row count is the page height scaled to 576 dots with integer division:
        // 842*576/595 = 815 and 100*576/200 = 288.
        fun image(rows: Int) = byteArrayOf(0x1D, 0x76, 0x30, 0, 72, 0, rows.toByte(), (rows shr 8).toByte()) +
            ByteArray(72 * rows) { if (it % 72 < 36) -1 else 0 }
        assertArrayEquals(
            byteArrayOf(0x1B, 0x40) + image(842 * 576 / 595) + image(100 * 576 / 200) + byteArrayOf(0x1B, 0x64, 4),
            received.readBytes()
        )
        // The test expects the service to leave no files behind in its cache directory.
        assertEquals(0, service.cacheDir.list()!!.size)
    }

    @Test
    fun printFailsWhenAWriteFails() {
        // An unconnected PipedOutputStream throws IOException on write, so connecting succeeds and
        // sending fails.
        shadowOf(socket(mac)).setOutputStream(PipedOutputStream())
        save("printer_mac" to mac)
        assertEquals(PrintJobInfo.STATE_FAILED to "Error sending data to printer", print(pdf(PDRectangle.A6)).last())
    }

    @Test
    fun printFailsWithTheReason() {
        val refused = "00:11:22:33:44:66"
        val denied = "00:11:22:33:44:77"
        socket(refused).apply { shadowOf(this).setConnectException(IOException("refused")); close() }
        shadowOf(device(denied)).setShouldThrowSecurityExceptions(true)
        val document = pdf(PDRectangle.A6)
        // Each case sets up a different failure: no saved MAC, a connect that throws, a device
        // that throws SecurityException, and a string that is not a Bluetooth address. Each must
        // end FAILED with its own message.
        for ((address, message) in listOf(
            null to "No printer configured or empty document",
            refused to "Error connecting to printer. Is it on?",
            denied to "Bluetooth permissions missing",
            "printer" to "Bluetooth error: printer is not a valid Bluetooth address",
        )) {
            if (address == null) save() else save("printer_mac" to address)
            assertEquals(PrintJobInfo.STATE_FAILED to message, print(document).last())
        }
        // For a document that is not a PDF, only the FAILED state is checked, not the message.
        assertEquals(PrintJobInfo.STATE_FAILED, print("not a PDF".toByteArray()).last().first)
    }

    @Test
    fun discoveryAddsTheSavedPrinter() {
        save("printer_mac" to mac, "printer_name" to "Caja 1")
        discover()

        val printer = spooler.added.single()
        assertEquals(service.generatePrinterId(mac), printer.id)
        assertEquals("Caja 1", printer.name)
        assertEquals(PrinterInfo.STATUS_IDLE, printer.status)
        val caps = printer.capabilities!!
        // The test expects exactly these three sizes in this order, A4 as the default, one 203 dpi
        // resolution, monochrome only and zero minimum margins.
        assertEquals(
            listOf(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5, PrintAttributes.MediaSize.NA_LETTER),
            caps.mediaSizes
        )
        assertEquals(PrintAttributes.MediaSize.ISO_A4, caps.defaults.mediaSize)
        val resolution = caps.resolutions.single()
        assertEquals(203, resolution.horizontalDpi)
        assertEquals(203, resolution.verticalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.colorModes)
        assertEquals(PrintAttributes.Margins(0, 0, 0, 0), caps.minMargins)
    }

    @Test
    fun discoveryNeedsAMacAndDefaultsTheName() {
        // With no saved MAC, discovery must add nothing.
        discover()
        assertTrue(spooler.added.isEmpty())

        printService.stopPrinterDiscovery()
        save("printer_mac" to mac)
        // Restarting discovery after saving a MAC must add the printer. This shows the service
        // reads the preferences at each start. Without printer_name, the expected name falls back
        // to a fixed default.
        printService.startPrinterDiscovery(ArrayList())
        idle()
        assertEquals("Impresora Tienda Demo", spooler.added.single().name)
    }

    @Test
    fun validationReportsTheSavedPrinterAndRemovesAllWithoutAMac() {
        val id = service.generatePrinterId(mac)
        // A discovery session is opened first because the framework passes validation and state
        // tracking to the active session.
        discover()
        save("printer_mac" to mac)
        printService.validatePrinters(arrayListOf(id))
        idle()
        assertEquals(id, spooler.added.single().id)

        // After the preferences are cleared, validating the same id must report it as removed.
        save()
        printService.validatePrinters(arrayListOf(id))
        idle()
        assertEquals(listOf(id), spooler.removed)
    }

    @Test
    fun stateTrackingReportsTheSavedPrinter() {
        val id = service.generatePrinterId(mac)
        discover()
        save("printer_mac" to mac)
        printService.startPrinterStateTracking(id)
        idle()
        assertEquals(id, spooler.added.single().id)
    }

    @Test
    fun cancelStopsOnlyAQueuedJob() {
        val queued = job(PrintJobInfo.STATE_QUEUED)
        val started = job(PrintJobInfo.STATE_STARTED)
        // Only the queued job may move to CANCELED. The started job keeps STATE_STARTED, and the
        // spooler sees exactly one state change.
        printService.requestCancelPrintJob(queued)
        printService.requestCancelPrintJob(started)
        idle()

        assertEquals(PrintJobInfo.STATE_CANCELED, queued.state)
        assertEquals(PrintJobInfo.STATE_STARTED, started.state)
        assertEquals(listOf(PrintJobInfo.STATE_CANCELED to null), spooler.states)
    }
}
