// Stand-in for CameraX and the camera device: only what the plugin calls. Binding an ImageAnalysis
// hands its analyzer one frame per picture file named by the system property camera.frames
// (comma-separated).
package androidx.camera.lifecycle

import android.content.Context
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {
  private val bound = mutableSetOf<UseCase>()

  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
    check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "the lifecycle is destroyed" }
    for (useCase in useCases.filterNotNull()) {
      useCase.bound = true
      bound += useCase
      Log.d("CameraX", "bound ${useCase.javaClass.simpleName} on lens ${selector.lensFacing}")
      if (useCase is Preview) {
        // The surface is requested during the bind; real CameraX asks afterwards, on the surface
        // provider's executor.
        useCase.provider?.onSurfaceRequested(SurfaceRequest(useCase.attachedSurfaceResolution!!))
      }
      val analyzer = (useCase as? ImageAnalysis)?.analyzer ?: continue
      System.getProperty("camera.frames")?.split(',')?.forEach { name ->
        useCase.executor!!.execute { if (useCase.bound) analyzer.analyze(ImageProxy.of(File(name))) }
      }
    }
    return Camera()
  }

  fun unbind(vararg useCases: UseCase) = useCases.forEach {
    it.bound = false
    bound -= it
  }

  fun unbindAll() = unbind(*bound.toTypedArray())

  /** Unbinds all; the next getInstance gives a new provider. */
  fun shutdown(): ListenableFuture<Void?> {
    unbindAll()
    instance = null
    return Futures.immediateVoidFuture()
  }

  companion object {
    private var instance: ProcessCameraProvider? = null

    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
      Futures.immediateFuture(instance ?: ProcessCameraProvider().also { instance = it })
  }
}
