// Stand-in for CameraX and the camera device: only what the plugin calls.
package androidx.camera.core

import android.util.Log
import com.google.common.util.concurrent.Futures

class CameraSelector private constructor(val lensFacing: Int) {
  class Builder {
    private var lensFacing = LENS_FACING_BACK

    fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

    fun build() = CameraSelector(lensFacing)
  }

  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
  }
}

/** The camera that a bind opened. */
class Camera internal constructor() {
  val cameraControl = CameraControl()
}

/** Logs each focus action, as a device would carry it out. */
class CameraControl internal constructor() {
  /**
   * Only logs and returns a completed future; the real CameraControl focuses the device and
   * completes with a FocusMeteringResult when that ends.
   */
  fun startFocusAndMetering(action: FocusMeteringAction) = Futures.immediateVoidFuture().also {
    Log.d("CameraX", "focus and metering at (${action.point.x}, ${action.point.y}), flags ${action.flags}")
  }
}

class MeteringPoint internal constructor(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
  fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val flags: Int) {
  class Builder(private val point: MeteringPoint, private val flags: Int) {
    fun build() = FocusMeteringAction(point, flags)
  }

  companion object {
    const val FLAG_AF = 1
  }
}
