// Stand-in for ML Kit's vision input: only what the plugin calls. The frames reach it upright.
package com.google.mlkit.vision.common

import android.media.Image

/** A frame's luminance, read from the Y plane of its media image. */
class InputImage private constructor(val width: Int, val height: Int, val luminance: ByteArray) {
  companion object {
    /**
     * rotationDegrees is ignored here; real ML Kit uses it to turn the frame upright.
     */
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      val plane = image.planes[0]
      val luminance = ByteArray(image.width * image.height)
      for (row in 0 until image.height) {
        plane.buffer.position(row * plane.rowStride).get(luminance, row * image.width, image.width)
      }
      return InputImage(image.width, image.height, luminance)
    }
  }
}
