/*
 * Replaces PdfDocument in tests so that an export can be checked by its text. startPage wraps a
 * bitmap-backed canvas of the page's size in a real Page object. finishPage appends each text the
 * canvas recorded, one per line, to a buffer shared by every page of the document. writeTo then
 * writes that buffer, so the text comes out in the order pages were finished, and a page that is
 * never finished adds nothing.
 */
package com.ralrivo.karabayani.submissions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

/** Robolectric has no PdfDocument: pages draw on plain canvases and writeTo writes the text drawn. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val text = StringBuilder()

    /**
     * The Page is built through reflection from the canvas and the page info, so the code under
     * test draws on it as usual.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info))

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        (0 until canvas.textHistoryCount).forEach { text.append(canvas.getDrawnTextEvent(it).text).append('\n') }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, which matches readText's default, so accented titles
     * survive the round trip.
     */
    @Implementation
    fun writeTo(out: OutputStream) = out.write(text.toString().toByteArray())

    /**
     * There is no native document to release, so close does nothing.
     */
    @Implementation
    fun close() {}
}
