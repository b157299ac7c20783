/*
 * Answers "prepare" calls on a Flutter method channel by turning a photo, given as a file path or
 * as raw bytes, into upright sRGB pixels flattened onto white, at most 1600 px on the long side.
 * Decoding runs on one background thread and the reply is posted back to the main looper. The
 * reply is either width, height and RGBA bytes, or a single photo_unreadable error for any
 * exception. decode uses ImageDecoder on API 28 and up, and BitmapFactory with manual EXIF
 * rotation below that.
 */
package com.melvolor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

internal object PersonalColorPhotoChannel {
    /**
     * One worker thread handles calls one at a time in arrival order, so only one photo's bitmaps
     * are held at once.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, "com.melvolor/personal_color_photo")
            .setMethodCallHandler { call, result ->
            if (call.method != "prepare") return@setMethodCallHandler result.notImplemented()
            executor.execute {
                try {
                    // A path wins over bytes, and its file is size-checked before reading. With
                    // neither argument, the IllegalArgumentException becomes the error reply.
                    val bytes = (call.argument<String>("path")
                        ?.let { File(it).also { f -> require(f.length() <= 80L * 1024 * 1024) }.readBytes() })
                        ?: call.argument<ByteArray>("bytes")
                        ?: throw IllegalArgumentException()
                    // The cap is 80 MiB (83,886,080 bytes) for both sources.
                    require(bytes.size <= 80 * 1024 * 1024)
                    val bitmap = decode(bytes)
                    val width = bitmap.width
                    val height = bitmap.height
                    // At most 1600 × 1600 = 2,560,000 pixels, since decode caps the long side.
                    val pixels = IntArray(width * height)
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                    bitmap.recycle()
                    // Unpack ARGB pixels into opaque RGBA bytes
                    val rgba = ByteArray(pixels.size * 4)
                    pixels.forEachIndexed { pixelIndex, color ->
                        val index = pixelIndex * 4
                        // toByte keeps the low 8 bits, so 0xFF336699 becomes 0x33, 0x66, 0x99,
                        // then alpha 0xFF. Alpha is fixed because the pixels were drawn over
                        // opaque white.
                        rgba[index] = (color shr 16).toByte()
                        rgba[index + 1] = (color shr 8).toByte()
                        rgba[index + 2] = color.toByte()
                        rgba[index + 3] = 0xff.toByte()
                    }
                    // Flutter channel replies are expected on the platform thread, so the result
                    // is posted to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        result.success(mapOf("width" to width,
                            "height" to height, "rgba" to rgba))
                    }
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        result.error("photo_unreadable",
                            "照片无法处理，请换一张普通照片重试", null)
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun decode(bytes: ByteArray): Bitmap {
        val materialized: Bitmap
        if (Build.VERSION.SDK_INT >= 28) {
            materialized = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) {
                    decoder, info, _ ->
                require(info.size.width > 0 && info.size.height > 0 &&
                    info.size.width.toLong() * info.size.height <= 100_000_000L)
                // 4000 × 3000 gives scale 0.4 and a 1600 × 1200 target. Images already within 1600
                // keep scale 1.0.
                val scale = min(1.0, 1_600.0 / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(maxOf(1, (info.size.width * scale).toInt()),
                    maxOf(1, (info.size.height * scale).toInt()))
                // Software allocation keeps the pixels readable by getPixels and drawable by the
                // software Canvas below.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
        } else {
            if (Build.VERSION.SDK_INT < 26) {
                // Without colour space support, reject images that carry colour profiles
                val header = String(bytes, Charsets.ISO_8859_1)
                require(listOf("ICC_PROFILE", "iCCP", "cICP", "ftyp").none(header::contains))
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads dimensions without pixels. An unreadable image leaves
            // them non-positive and fails the check.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L)
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                // Doubles the sample size until the long side fits within 3,200. For 8,000 px it
                // goes 1, 2, 4, ending at 2,000 px.
                while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 3_200) {
                    inSampleSize *= 2
                }
                inPreferredConfig = Bitmap.Config.ARGB_8888
                if (Build.VERSION.SDK_INT >= 26) {
                    inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                }
            }
            val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw IllegalArgumentException()
            val orientation = try {
                ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose and transverse are a 90 or 270 degree turn followed by a horizontal
                // mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            }
            // createBitmap can return source itself when nothing changes, so source is recycled
            // only when a new bitmap was made.
            materialized = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            if (materialized !== source) source.recycle()
        }
        // Fit within 1600 px and flatten onto a white sRGB canvas
        val scale = min(1.0, 1_600.0 / maxOf(materialized.width, materialized.height))
        val width = maxOf(1, (materialized.width * scale).toInt())
        val height = maxOf(1, (materialized.height * scale).toInt())
        val output = if (Build.VERSION.SDK_INT >= 26) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, false,
                ColorSpace.get(ColorSpace.Named.SRGB))
        } else {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        Canvas(output).apply {
            // Filling with white first makes any transparent areas white in the opaque result.
            drawColor(0xffffffff.toInt())
            drawBitmap(materialized, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // Only the flattened copy leaves this method, and the caller recycles it after reading the
        // pixels.
        materialized.recycle()
        return output
    }
}
