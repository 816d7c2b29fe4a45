package com.example.thermalprintservice

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Builds the ESC/POS commands the print service sends: printer initialization, paper feed and
 * one GS v 0 raster image per page.
 */
object EscPosConverter {

    fun initializePrinter(): ByteArray = byteArrayOf(0x1B, 0x40)

    fun feedLines(n: Int): ByteArray = byteArrayOf(0x1B, 0x64, n.toByte())

    /**
     * Packs the bitmap eight pixels a byte, most significant bit leftmost; a bit is set where the
     * pixel's luminance is below the midpoint.
     */
    fun bitmapToRaster(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
            (height and 0xFF).toByte(), (height shr 8).toByte()
        )
        val data = ByteArray(bytesPerRow * height)
        val pixels = IntArray(width)
        for (y in 0 until height) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val c = pixels[x]
                val luminance = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000
                if (luminance < 128) {
                    val i = y * bytesPerRow + x / 8
                    data[i] = (data[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return header + data
    }
}
