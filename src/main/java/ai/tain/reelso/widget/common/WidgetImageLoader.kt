/*
 * Fetches images from URLs, shrinks them or cuts them into circles, and keeps the results as PNG
 * files in the app cache directory. Both loaders build the same cache file name from the prefix,
 * size, crop flag and an MD5 hex of the URL, so a file written by one is reused by the other. On a
 * cache miss they download and decode the stream, pass the bitmap through resizeBitmap or
 * resizeAndCropCircle, recycle the source and write a lossless PNG. downloadAndCacheImage returns
 * the file path and loadImageFromUrl returns the bitmap; both run on the IO dispatcher and return
 * null on any exception.
 */
package ai.tain.reelso.widget.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WidgetImageLoader {
    private const val TAG = "WidgetImageLoader"
    /**
     * Timeouts are in milliseconds and apply separately to connecting and to reading the image
     * stream.
     */
    private const val CONNECT_TIMEOUT = 5000
    private const val READ_TIMEOUT = 5000
    const val DEFAULT_MAX_SIZE = 1000
    const val DEFAULT_CIRCLE_SIZE = 100

    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character key for
     * the URL that is safe to use in a file name.
     */
    fun String.md5(): String {
        return MessageDigest.getInstance("MD5")
            .digest(toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun resizeBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val ratio = width.toFloat() / height.toFloat()

        // The longer side becomes maxSize and the other follows the aspect ratio, so small images
        // are enlarged. For example, 2000x1000 with maxSize 1000 has ratio 2.0 and becomes
        // 1000x500, while 500x1000 stays 500x1000. Square images take the else branch and become
        // maxSize by maxSize.
        val (newWidth, newHeight) = if (width > height) {
            maxSize to (maxSize / ratio).toInt()
        } else {
            (maxSize * ratio).toInt() to maxSize
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    fun resizeAndCropCircle(bitmap: Bitmap, size: Int): Bitmap {
        // First crop to center square
        val minDimension = minOf(bitmap.width, bitmap.height)
        // These offsets center the square. A 300x200 image gives minDimension 200, x 50 and y 0.
        val x = (bitmap.width - minDimension) / 2
        val y = (bitmap.height - minDimension) / 2
        val squareBitmap = Bitmap.createBitmap(bitmap, x, y, minDimension, minDimension)

        // Then resize
        val resizedBitmap = Bitmap.createScaledBitmap(squareBitmap, size, size, true)
        // The square is recycled only if scaling produced a different object, so a bitmap that is
        // still in use is never freed.
        if (resizedBitmap != squareBitmap) {
            squareBitmap.recycle()
        }

        // Create circular bitmap
        val circularBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(circularBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
            // The shader source matches the canvas size, so the circle samples the image one to
            // one. Corners outside the circle stay transparent in the ARGB_8888 bitmap.
            shader = BitmapShader(resizedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        if (resizedBitmap != circularBitmap) {
            resizedBitmap.recycle()
        }
        return circularBitmap
    }

    suspend fun downloadAndCacheImage(
        context: Context,
        imageUrl: String,
        cachePrefix: String,
        maxSize: Int = DEFAULT_MAX_SIZE,
        circularCrop: Boolean = false
    ): String? = withContext(Dispatchers.IO) {
        try {
            // The size and crop flag are part of the name, so each variant of the same URL gets
            // its own file.
            val fileName = "${cachePrefix}_${maxSize}${if (circularCrop) "_circle" else ""}_${imageUrl.md5()}.png"
            val imageFile = File(context.cacheDir, fileName)

            // Return cached file if it exists
            if (imageFile.exists()) {
                // Here a file counts as a hit just by existing; its contents are not decoded or
                // checked.
                return@withContext imageFile.absolutePath
            }

            val originalBitmap = URL(imageUrl).openConnection().run {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                connect()
                getInputStream().use { BitmapFactory.decodeStream(it) }
            }

            // A stream that BitmapFactory cannot decode yields null, so the block is skipped and
            // null is returned without writing a file.
            originalBitmap?.let { bitmap ->
                val processedBitmap = if (circularCrop) {
                    resizeAndCropCircle(bitmap, maxSize)
                } else {
                    resizeBitmap(bitmap, maxSize)
                }

                if (processedBitmap != bitmap) {
                    bitmap.recycle()
                }

                FileOutputStream(imageFile).use { out ->
                    processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                imageFile.absolutePath
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to download image: $imageUrl", e)
            null
        }
    }
    suspend fun loadImageFromUrl(
        context: Context,
        imageUrl: String,
        cachePrefix: String,
        maxSize: Int = DEFAULT_MAX_SIZE,
        circularCrop: Boolean = false
    ): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // This name must match the one built in downloadAndCacheImage so that both loaders
            // share cache files.
            val fileName = "${cachePrefix}_${maxSize}${if (circularCrop) "_circle" else ""}_${imageUrl.md5()}.png"
            val imageFile = File(context.cacheDir, fileName)

            // Return cached bitmap if it exists
            if (imageFile.exists()) {
                // If the file exists but fails to decode, it is deleted, and the image is fetched
                // and written again below.
                val cachedBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                if (cachedBitmap != null) {
                    return@withContext cachedBitmap
                } else {
                    // Delete corrupted file if decode failed
                    imageFile.delete()
                }
            }

            val originalBitmap = URL(imageUrl).openConnection().run {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                connect()
                getInputStream().use { BitmapFactory.decodeStream(it) }
            }

            originalBitmap?.let { bitmap ->
                val processedBitmap = if (circularCrop) {
                    resizeAndCropCircle(bitmap, maxSize)
                } else {
                    resizeBitmap(bitmap, maxSize)
                }

                if (processedBitmap != bitmap) {
                    bitmap.recycle()
                }

                // A failed write is only logged, and the processed bitmap is still returned
                // without being cached.
                try {
                    FileOutputStream(imageFile).use { out ->
                        processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to cache image", e)
                    // Continue even if caching fails
                }

                processedBitmap
            }

        } catch (e: Exception) {
            // Bad URLs, network failures and IO errors all end here and produce a null result.
            Log.e(TAG, "Failed to load image: $imageUrl", e)
            null
        }
    }
}
