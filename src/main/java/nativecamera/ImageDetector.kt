/*
 * Base class for detectors that run an ML Kit task on each CameraX frame. analyze wraps the
 * frame's media image in an InputImage with its rotation, and the subclass's detect starts the
 * task. onResult or onError runs on this class's own single-thread executor, and the frame is
 * closed when the task completes. After close, analyze returns at once and starts no new work.
 */
package nativecamera

import android.content.Context
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An Abstract detector for MLKit API calls. **/
abstract class ImageDetector<T> internal constructor(context: Context) {
  /**
   * Success and failure callbacks run here one at a time.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private var closed = false

  protected abstract fun detect(image: InputImage): Task<T>

  protected abstract fun onResult(result: T)

  protected abstract fun onError(e: Exception)

  private fun detectImage(image: InputImage): Task<T> {
    val task = detect(image)
    return task.addOnSuccessListener(executor) { result: T -> onResult(result) }
      .addOnFailureListener(
        executor
      ) { e: Exception ->
        reportFailure(
          this,
          e
        )
      }
  }

  /**
   * Analyze an image using the Vision API.
   *
   * @param image The image to process.
   */
  open fun analyze(image: ImageProxy) {
    // Once closed, frames are neither analyzed nor closed here.
    if (closed) {
      return
    }
    val mediaImage = image.image!!
    val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)

    // The frame is closed once detection has finished.
    detectImage(inputImage).addOnCompleteListener { closeImage(image, it) }
  }

  open fun close() {
    executor.shutdown()
    closed = true
  }

  companion object {
    /**
     * Prints the stack trace, then hands the exception to the subclass's onError.
     */
    private fun reportFailure(detector: ImageDetector<*>, e: Exception) {
      e.printStackTrace()
      detector.onError(e)
    }

    private fun closeImage(image: ImageProxy, it: Task<*>) {
      image.close()
    }
  }
}
