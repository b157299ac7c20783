/*
 * Tests the photo channel's "prepare" method. It takes a file path or raw bytes, decodes the
 * image, and replies with its width, height and an "rgba" array of four bytes per pixel, row after
 * row. rgba() reads one pixel from that reply.
 */
package com.melvolor.android

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PersonalColorPhotoChannelTest : AppTest() {
    private fun rgba(reply: Dart.Reply, x: Int, y: Int): List<Int> {
        val map = reply.value as Map<*, *>
        // Row-major offset. For example, pixel (100, 400) in a 1600-wide image starts at (400 ×
        // 1600 + 100) × 4 = 2,560,400.
        val index = (y * (map["width"] as Int) + x) * 4
        // Kotlin bytes are signed, so masking with 0xff yields values from 0 to 255.
        return (0..3).map { (map["rgba"] as ByteArray)[index + it].toInt() and 0xff }
    }

    @Test
    fun preparesAPngByPathScaledToThe1600LongSideWithTransparencyWhite() {
        val bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        // The left half is opaque red and the right half stays transparent.
        for (x in 0 until 1000) for (y in 0 until 1000) bitmap.setPixel(x, y, Color.RED)
        val file = File(context.cacheDir, "photo.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val reply = launch().call(PHOTO, "prepare", mapOf("path" to file.path))
        // 2000×1000 scaled so the long side is 1600 gives 1600×800.
        assertEquals(1600, (reply.value as Map<*, *>)["width"])
        assertEquals(800, (reply.value as Map<*, *>)["height"])
        assertEquals(listOf(255, 0, 0, 255), rgba(reply, 100, 400))
        // A transparent source pixel comes back opaque white, so transparency is flattened onto
        // white.
        assertEquals(listOf(255, 255, 255, 255), rgba(reply, 1500, 400))
    }

    @Test
    fun preparesJpegBytesAtTheirSize() {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val reply = launch().call(PHOTO, "prepare", mapOf("bytes" to jpeg))
        assertEquals(40 to 20, (reply.value as Map<*, *>).let { it["width"] to it["height"] })
        val (red, green, blue, alpha) = rgba(reply, 20, 10)
        // JPEG is lossy, so the colour is checked within bounds rather than exactly.
        assertTrue(red < 30 && green < 30 && blue > 220 && alpha == 255)
    }

    @Test
    fun unreadableInputIsAnErrorAndOtherMethodsAreNotImplemented() {
        val dart = launch()
        val text = File(context.cacheDir, "note.png").apply { writeText("not an image") }
        assertEquals("photo_unreadable", dart.call(PHOTO, "prepare", mapOf("path" to text.path)).error)
        // Sixteen zero bytes are no image, and they fail with the same error as a text file.
        assertEquals("photo_unreadable", dart.call(PHOTO, "prepare", mapOf("bytes" to ByteArray(16))).error)
        assertTrue(dart.call(PHOTO, "analyze").notImplemented)
    }
}
