// Stand-in for android.graphics.pdf.PdfRenderer, which does not run under Robolectric: shadows of
// PdfRenderer and PdfRenderer.Page that hand on to Apache PDFBox. Only the members that
// ThermalPrintService calls.
package com.example.thermalprintservice

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(ParcelFileDescriptor.AutoCloseInputStream(input).use { it.readBytes() })
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() = document.close()
}

/** Sizes are in points (1/72 in), as the real renderer gives them. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page over the bitmap, scaled to fill it, as the real renderer does with a null transform. */
    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // Clip, transform and mode are ignored here and any bitmap config is accepted, while the
        // real render applies a transform and throws for a bitmap that is not ARGB_8888.
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        val page = PDFRenderer(document).renderImage(index, w / document.getPage(index).mediaBox.width, ImageType.ARGB)
        val graphics = image.createGraphics()
        graphics.drawImage(page, 0, 0, w, h, null)
        graphics.dispose()
        image.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Close is empty here, unlike the real page, which must be closed before the renderer opens
     * another one.
     */
    @Implementation
    protected fun close() {}
}
