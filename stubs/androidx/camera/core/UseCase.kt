// Stand-in for CameraX and the camera device: only what the plugin calls.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.core.util.Consumer
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

/** Bound and unbound by ProcessCameraProvider; its resolution is its target while bound. */
abstract class UseCase internal constructor(private val targetResolution: Size) {
  internal var bound = false

  /**
   * Gives the target unchanged while bound; real CameraX reports the resolution it chose, which
   * may differ from the target.
   */
  val attachedSurfaceResolution: Size?
    get() = if (bound) targetResolution else null

  open class Builder<T>(private val make: (Size) -> T) {
    private lateinit var resolution: Size

    fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

    /**
     * Throws here if no target resolution was set, as resolution is lateinit; real CameraX builds
     * with a default.
     */
    fun build() = make(resolution)
  }
}

class Preview private constructor(resolution: Size) : UseCase(resolution) {
  internal var provider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider) {
    this.provider = provider
  }

  fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
  }

  class Builder : UseCase.Builder<Preview>(::Preview)
}

class ImageAnalysis private constructor(resolution: Size) : UseCase(resolution) {
  internal var executor: Executor? = null
  internal var analyzer: Analyzer? = null

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  class Builder : UseCase.Builder<ImageAnalysis>(::ImageAnalysis)
}

/** A bound Preview's request for a surface of the given resolution. */
class SurfaceRequest(val resolution: Size) {
  /**
   * Calls back at once; real CameraX calls the listener only when the surface is no longer in use.
   */
  fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Result>) =
    executor.execute { listener.accept(Result(surface)) }

  fun willNotProvideSurface(): Boolean {
    Log.d("CameraX", "surface request for $resolution declined")
    return true
  }

  class Result(val surface: Surface)
}

class ImageInfo(val rotationDegrees: Int)

/** A camera frame; [image] is null when its file holds no picture. */
class ImageProxy(val image: Image?, val imageInfo: ImageInfo) {
  fun close() = image?.close()

  internal companion object {
    fun of(file: File) = ImageProxy(ImageIO.read(file)?.let { LumaImage(it) }, ImageInfo(0))
  }
}

/** A YUV_420_888 frame of a picture; its one plane, Y, holds the picture's luminance. */
private class LumaImage(picture: BufferedImage) : Image() {
  private val w = picture.width
  private val h = picture.height
  private val luma = ByteBuffer.allocate(w * h)

  init {
    for (y in 0 until h) for (x in 0 until w) {
      val rgb = picture.getRGB(x, y)
      luma.put(((rgb shr 16 and 255) * 306 + (rgb shr 8 and 255) * 601 + (rgb and 255) * 117 shr 10).toByte())
    }
    luma.flip()
  }

  override fun getFormat() = ImageFormat.YUV_420_888
  override fun getWidth() = w
  override fun getHeight() = h
  override fun getTimestamp() = 0L
  override fun getTransform() = 0
  override fun getScalingMode() = 0
  override fun close() {}

  override fun getPlanes() = arrayOf<Plane>(object : Plane() {
    override fun getRowStride() = w
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = luma.duplicate()
  })
}
