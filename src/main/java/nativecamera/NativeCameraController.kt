/*
 * Drives a CameraX session for the plugin. initialize or setupSession stores the lens and the
 * barcode formats. startCamera registers a display listener and fetches the camera provider
 * asynchronously; the provider callback binds a preview and then an image analysis use case that
 * feeds a BarcodeProcessor. Orientation, size, facing and detected codes go out through the
 * plugin's channel on the main looper. stopCamera undoes all of this, so a later startCamera
 * rebuilds the session.
 */
package nativecamera

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * Logic of the native camera view.
 */
class NativeCameraController(private val plugin: NativeCameraPlugin) {
    /**
     * Set only in the requestCameraProvider callback and cleared by stopCamera. While it is null,
     * configureCamera throws and bindUseCases does nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * previewSize and textureSize are compared in onDisplayChanged to decide whether to post a new
     * textureSize event.
     */
    private var previewSize: Size = Size(0, 0)
    private var textureSize: Size = Size(DEFAULT_WIDTH, DEFAULT_HEIGHT)
    /**
     * Resolved on first use and then cached, so the activity bound at that moment supplies the
     * service for every later register and unregister.
     */
    private val displayManager: DisplayManager? by lazy {
        val activity = requireActivityBinding()?.activity
        activity?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    private var barcodeProcessor: BarcodeProcessor? = null
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var barcodeFormats: List<String>? = null
    private var cameraSelector: CameraSelector? = null
    private var previewUseCase: Preview? = null
    private val displayListener: DisplayManager.DisplayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}

            override fun onDisplayChanged(displayId: Int) {
                val display = displayManager!!.getDisplay(displayId)
                Log.d("NativeCamera", "Rotation changed: ${OrientationUtil.describe(display)}")
                postEvent("orientationChanged", mapOf("orientation" to OrientationUtil.orientationOf(display, lensFacing)))
                // Trace: on the first change after start, previewSize is 0x0 and textureSize is
                // 1200x1200. previewSize becomes 1200x1200, and textureSize becomes the preview's
                // attached resolution, or 1200x1200 if there is none. Once the two match, later
                // changes post only the orientation.
                if (previewSize != textureSize) {
                    previewSize = textureSize
                    textureSize = previewUseCase?.attachedSurfaceResolution ?: Size(DEFAULT_WIDTH, DEFAULT_HEIGHT)
                    Log.d("NativeCamera", "Size changed: $textureSize")
                    postEvent("textureSize", mapOf("height" to textureSize.width, "width" to textureSize.height))
                }
            }

            override fun onDisplayRemoved(displayId: Int) {}
        }
    private var analysisUseCase: ImageAnalysis? = null

    /**
     * Only stores values. They take effect at the next bind, because configureCamera reads
     * lensFacing and bindUseCases reads barcodeFormats.
     */
    fun setupSession(barcodeFormats: List<String>?, lensFacing: Int?) {
        Log.d("NativeCamera", "setupSession: $barcodeFormats")

        this.barcodeFormats = barcodeFormats
        this.lensFacing = OrientationUtil.toLensFacing(lensFacing)
    }

    private fun configureCamera() {
        val provider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        previewUseCase = Preview.Builder()
            .setTargetResolution(Size(DEFAULT_WIDTH, DEFAULT_HEIGHT))
            .build()

        // Unbind all use cases before binding again.
        provider.unbindAll()
        // A binding failure is only logged and camera keeps its old value, so autoFocus does
        // nothing if no camera was ever bound. The events below are posted anyway.
        try {
            previewUseCase?.setSurfaceProvider(CameraPreviewHolder.get())
            camera = provider.bindToLifecycle(lifecycleOwner, cameraSelector!!, previewUseCase)
        } catch (e: Exception) {
            Log.e("NativeCamera", "Use case binding failed", e)
        }

        // Initial dimensions
        val activity = requireActivityBinding()?.activity
        val display = activity?.windowManager?.defaultDisplay
        val orientation = OrientationUtil.orientationOf(display, lensFacing, 0)
        postEvent("orientationChanged", mapOf("orientation" to orientation))
        // On a first start this reports the 1200x1200 default, with the width sent under the
        // height key and the height under the width key.
        postEvent("textureSize", mapOf("height" to textureSize.width, "width" to textureSize.height))
    }

    /**
     * Must run after configureCamera, which sets the cameraSelector read below.
     */
    private fun bindUseCases() {
        val provider = cameraProvider ?: return

        // Unload any existing processor from a previous bind.
        if (analysisUseCase != null) {
            provider.unbind(analysisUseCase!!)
            analysisUseCase = null
        }
        if (barcodeProcessor != null) {
            barcodeProcessor!!.close()
            barcodeProcessor = null
        }

        // Barcode detection
        val context = requireActivityBinding()!!.activity
        // A new processor is built on each bind so that it picks up the current barcodeFormats.
        // Each result is forwarded as a codeDetected event.
        barcodeProcessor = BarcodeProcessor(
            context,
            barcodeFormats
        ) { codes: List<String>, boxes: List<String>, corners: List<List<Int>> ->
            postEvent(
                "codeDetected",
                mapOf(
                    "codes" to codes,
                    "boxes" to boxes,
                    "corners" to corners
                )
            )
        }
        val analysisUseCaseBuilder = ImageAnalysis.Builder()
        analysisUseCaseBuilder.setTargetResolution(Size(1920, 1080))
        analysisUseCase = analysisUseCaseBuilder.build()
        analysisUseCase?.let { analysisUseCase ->
            // Frames are analyzed on the main thread.
            val activity = requireActivityBinding()!!.activity
            // An exception from a single frame is logged here instead of propagating out of the
            // analyzer.
            analysisUseCase.setAnalyzer(ContextCompat.getMainExecutor(activity)) { imageProxy ->
                try {
                    barcodeProcessor!!.analyze(imageProxy)
                } catch (e: Exception) {
                    Log.e("NativeCamera", "Failed to process image. Error: " + e.localizedMessage)
                }
            }
        }

        // Binds next to the Preview from configureCamera. Only analysisUseCase was unbound above, so
        // the preview stays bound.
        cameraProvider!!.bindToLifecycle(
            lifecycleOwner,
            cameraSelector!!,
            analysisUseCase
        )

        // Analysis size
        val analysisWidth = analysisUseCase?.attachedSurfaceResolution?.width ?: 1440
        val analysisHeight = analysisUseCase?.attachedSurfaceResolution?.height ?: 1080

        postEvent(
            "analysisSize",
            mapOf(
                "height" to analysisWidth,
                "width" to analysisHeight
            )
        )
    }

    /**
     * Binding happens later, in the provider callback, so configure and bind events arrive after
     * this returns. A null handler makes display callbacks run on the calling thread's looper.
     */
    fun startCamera() {
        Log.d("NativeCamera", "startCamera")
        // Listen to rotation changes
        displayManager?.registerDisplayListener(displayListener, null)
        requestCameraProvider()
    }

    /**
     * The processor is closed before the provider is unbound and shut down. After shutdown, the
     * next startCamera must fetch a new provider instance, which requestCameraProvider does.
     */
    fun stopCamera() {
        Log.d("NativeCamera", "stopCamera")
        displayManager?.unregisterDisplayListener(displayListener)
        barcodeProcessor?.close()
        barcodeProcessor = null

        cameraProvider?.let {
            it.unbindAll()
            it.shutdown()
            cameraProvider = null
        }
    }

    fun autoFocus() {
        if (camera == null) {
            return
        }
        Log.d("NativeCamera", "autoFocusing at center")

        // The factory's 1x1 size makes coordinates run from 0 to 1, so (0.5, 0.5) is the frame
        // centre. FLAG_AF requests focus only, not exposure or white balance, and the returned
        // future is not awaited.
        val  meteringAction = FocusMeteringAction.Builder(
            SurfaceOrientedMeteringPointFactory(1f, 1f)
                .createPoint(0.5f, 0.5f),
            FocusMeteringAction.FLAG_AF)
            .build()

        val cameraControl = camera!!.cameraControl
        cameraControl.startFocusAndMetering(meteringAction)
    }

    /**
     * The plugin itself owns the lifecycle, so bound use cases follow its lifecycle state.
     */
    private val lifecycleOwner: LifecycleOwner
        get() = plugin

    /**
     * Changes lensFacing without rebinding, so the camera switches only at the next startCamera,
     * while orientation events use the new value at once. The event carries the raw facing
     * argument.
     */
    fun setFacing(facing: Int?) {
        lensFacing = OrientationUtil.toLensFacing(facing)
        Log.d("NativeCamera", "Set facing (0/1): $facing -> $lensFacing")
        postEvent(
            "facingChanged",
            mapOf("facing" to facing)
        )
    }

    /**
     * Stores the same values as setupSession, with the arguments in the opposite order.
     */
    fun initialize(facing: Int?, barcodeFormats: List<String>?) {
        Log.d("NativeCamera", "initialize")

        this.barcodeFormats = barcodeFormats
        lensFacing = OrientationUtil.toLensFacing(facing)
    }

    /**
     * The callback runs on the main executor once the future completes. It must call
     * configureCamera before bindUseCases, because bindUseCases binds to the cameraSelector that
     * configureCamera builds.
     */
    private fun requestCameraProvider() {
        val activity = requireActivityBinding()!!.activity
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        cameraProviderFuture.addListener(
            {
                cameraProvider = cameraProviderFuture.get()
                configureCamera()
                bindUseCases()
            },
            ContextCompat.getMainExecutor(requireActivityBinding()!!.activity)
        )
    }

    /**
     * Posting to the main looper lets callers on any thread send events. When plugin.channel is
     * null, the event is dropped.
     */
    private fun postEvent(method: String, arguments: Map<String, Any?>) {
        Handler(Looper.getMainLooper()).post { plugin.channel?.invokeMethod(method, arguments) }
    }

    private fun requireActivityBinding() = plugin.activityBinding

    companion object {
        private const val DEFAULT_WIDTH = 1200
        private const val DEFAULT_HEIGHT = 1200
    }
}
