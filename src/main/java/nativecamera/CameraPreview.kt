/*
 * Streams CameraX preview frames into a Flutter texture. initializeTexture gets a SurfaceTexture
 * entry from Flutter's texture registry, wraps it in a Surface and returns the entry's id.
 * onSurfaceRequested then hands that Surface to CameraX, so initializeTexture has to run before
 * the camera asks for a surface or the request is declined. release tears down the executor,
 * Surface, SurfaceTexture and registry entry and nulls each, so a later initializeTexture starts
 * over.
 */
package nativecamera

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.view.TextureRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val TAG = "NativeCameraPreview"

class CameraPreview : Preview.SurfaceProvider {

  private var surface: Surface? = null
  private var surfaceTexture: SurfaceTexture? = null
  private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null

  private var executor: ExecutorService? = null

  /**
   * Creates the single-thread executor on first use and reuses it until release clears it. That
   * executor runs the SurfaceProvidedListener callback.
   */
  private fun ensureExecutor(): ExecutorService {
    val current = executor ?: Executors.newSingleThreadExecutor()
    executor = current
    return current
  }

  override fun onSurfaceRequested(request: SurfaceRequest) {
    val currentSurface = surface
    if (currentSurface == null) {
      // Declining tells CameraX that no surface is coming for this request.
      request.willNotProvideSurface()
      Log.d(TAG, "surface is null unable to provided surface")
      return
    }

    request.provideSurface(currentSurface, ensureExecutor(), SurfaceProvidedListener())
  }

  /**
   * Initialize the SurfaceTexture and return the textureId
   */
  fun initializeTexture(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding): Long? {
    Log.d(TAG, "Requesting flutter surfaceTextureEntry")
    val entry = flutterPluginBinding
      .textureRegistry
      .createSurfaceTexture()

    textureEntry = entry
    val texture = entry.surfaceTexture()
    surfaceTexture = texture

    texture.setDefaultBufferSize(1200, 1200)
    surface = Surface(texture)
    // This is the id of the entry stored just above, and getTextureId returns the same value until
    // release.
    return textureEntry!!.id()
  }

  /**
   * Returns null before initializeTexture or after release.
   */
  fun getTextureId() = textureEntry?.id()

  /**
   * Clean up anything we did to initialize [textureEntry]
   * Method is safe to call. The best practice would be to check if [textureEntry] isNull, however there is nothing
   * bad here if [textureEntry] is already null.
   */
  fun release() {
    Log.i(TAG, "Releasing Resources")

    // The next surface request builds a fresh executor through ensureExecutor.
    executor?.shutdownNow()
    executor = null

    surface?.release()
    surface = null

    surfaceTexture?.let {
      // The isReleased check skips a texture that is already released.
      if (!it.isReleased) {
        it.release()
      }
    }
    surfaceTexture = null

    textureEntry?.release()
    textureEntry = null
  }

  class SurfaceProvidedListener : Consumer<SurfaceRequest.Result> {
    override fun accept(result: SurfaceRequest.Result) {
      Log.d(TAG, "surface provided")
    }
  }
}
