package com.example.thermalprintservice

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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the service through IPrintService, as Android's print spooler does. */
@RunWith(RobolectricTestRunner::class)
class ThermalPrintServiceTest {
    private val mac = "00:11:22:33:44:55"
    private val spooler = PrintSpooler()
    private lateinit var service: ThermalPrintService
    private lateinit var printService: IPrintService

    @Before
    fun bind() {
        service = Robolectric.setupService(ThermalPrintService::class.java)
        printService = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
        printService.setClient(spooler)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun save(vararg values: Pair<String, String>) {
        val editor = service.getSharedPreferences("PrinterPrefs", Context.MODE_PRIVATE).edit().clear()
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    private fun discover() {
        printService.createPrinterDiscoverySession()
        printService.startPrinterDiscovery(ArrayList())
        idle()
    }

    private fun job(state: Int) = PrintJobInfo().apply {
        setId(PrintJobId())
        setPrinterId(service.generatePrinterId(mac))
        this.state = state
        documentInfo = PrintDocumentInfo.Builder("doc.pdf").build()
    }.also { spooler.jobs[it.id!!] = it }

    @Test
    fun discoveryAddsTheSavedPrinter() {
        save("printer_mac" to mac, "printer_name" to "Caja 1")
        discover()

        val printer = spooler.added.single()
        assertEquals(service.generatePrinterId(mac), printer.id)
        assertEquals("Caja 1", printer.name)
        assertEquals(PrinterInfo.STATUS_IDLE, printer.status)
        val caps = printer.capabilities!!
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
        discover()
        assertTrue(spooler.added.isEmpty())

        printService.stopPrinterDiscovery()
        save("printer_mac" to mac)
        printService.startPrinterDiscovery(ArrayList())
        idle()
        assertEquals("Impresora Tienda Demo", spooler.added.single().name)
    }

    @Test
    fun validationReportsTheSavedPrinterAndRemovesAllWithoutAMac() {
        val id = service.generatePrinterId(mac)
        discover()
        save("printer_mac" to mac)
        printService.validatePrinters(arrayListOf(id))
        idle()
        assertEquals(id, spooler.added.single().id)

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
        printService.requestCancelPrintJob(queued)
        printService.requestCancelPrintJob(started)
        idle()

        assertEquals(PrintJobInfo.STATE_CANCELED, queued.state)
        assertEquals(PrintJobInfo.STATE_STARTED, started.state)
        assertEquals(listOf(PrintJobInfo.STATE_CANCELED to null), spooler.states)
    }
}
