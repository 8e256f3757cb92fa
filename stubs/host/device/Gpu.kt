// Stand-in for the phone's GPU. The crop library asks it, through EGL, for the largest texture it can
// draw, and keeps the answer; EGL has no native library under Robolectric, so this gives the answer.
package device

object Gpu {
    fun answerMaxTextureSize(size: Int = 4096) {
        Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, size)
    }
}
