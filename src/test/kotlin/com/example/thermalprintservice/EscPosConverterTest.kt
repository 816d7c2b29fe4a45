/*
 * Checks EscPosConverter's fixed commands and a hand-worked 10x2 raster under Robolectric.
 */
package com.example.thermalprintservice

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosConverterTest {

    @Test
    fun initializeAndFeedCommands() {
        assertArrayEquals(byteArrayOf(0x1B, 0x40), EscPosConverter.initializePrinter())
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04), EscPosConverter.feedLines(4))
    }

    @Test
    fun rasterSetsABitForEachDarkPixelMostSignificantFirst() {
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixel(0, 0, Color.BLACK)
        // A grey of 127 has luminance (299+587+114)*127/1000 = 127, just below 128, so x=9 sets
        // bit 0x80 shr 1 = 0x40 in row 0's second byte.
        bitmap.setPixel(9, 0, Color.rgb(127, 127, 127))
        // A grey of 128 gives luminance 128, which is not below 128, so it stays blank, while pure
        // blue gives 114*255/1000 = 29 and sets 0x10 for x=3 in row 1's first byte.
        bitmap.setPixel(8, 1, Color.rgb(128, 128, 128))
        bitmap.setPixel(3, 1, Color.BLUE)

        assertArrayEquals(
            byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, 0x80.toByte(), 0x40, 0x10, 0x00),
            EscPosConverter.bitmapToRaster(bitmap)
        )
    }
}
