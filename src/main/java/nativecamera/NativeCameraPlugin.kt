/*
 * Bridges a Dart method channel to a native camera session. Attaching to the engine creates the
 * channel and keeps the plugin binding. Attaching to an activity stores the activity binding,
 * which supplies the lifecycle, permission checks and permission results. onMethodCall dispatches
 * calls by name. "initialize" creates the texture and, through camera, the NativeCameraController
 * session; the other calls act on cameraSession only if it exists. Events go back to Dart through
 * invokeMethod on the main thread.
 */
package nativecamera

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

private const val TAG = "NativeCameraPlugin"

/** NativeCameraPlugin */
class NativeCameraPlugin : FlutterPlugin, LifecycleOwner, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {

  /**
   * Set in onAttachedToEngine and cleared in onDetachedFromEngine. Each branch of onMethodCall
   * replies only while it is non-null.
   */
  var channel: MethodChannel? = null
    private set

  // This is our activity binding, if we have one.
  //If we don't have an activity then we aren't attached
  var activityBinding: ActivityPluginBinding? = null
    private set
  /**
   * Created only through the camera getter, which is reached from "initialize". Before that, the
   * other calls use ?. and do nothing.
   */
  private var cameraSession: NativeCameraController? = null
  /**
   * "initialize" reads this with !!, so it requires the engine to be attached.
   */
  private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

  /**
   * Returns whether every camera permission is granted.
   */
  private fun hasPermissions(): Boolean {
    // With no activity attached, permissions count as not granted.
    val activity = activityBinding ?: return false
    for (permission in CameraPermissions.permissions()) {
      if (ContextCompat.checkSelfPermission(
          activity.activity,
          permission
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        return false
      }
    }
    return true
  }

  /** Creates a single NativeCamera session and holds it. **/
  private val camera: NativeCameraController
    get() = cameraSession ?: NativeCameraController(this).also { cameraSession = it }

  /**
   * Invokes a plugin method on the Flutter side safely. If the channel is null, it logs a message and does nothing.
   *
   * @param method The name of the method to invoke.
   * @param arguments The arguments to pass to the method.
   */
  fun invokeMethod(method: String, arguments: Map<String, Any?>) {
    // This check runs on the caller's thread, which may not be the main thread.
    if (channel == null) {
      Log.d(TAG, "Unable to invokeMethod '$method' channel is null.")
      return
    }

    // Run this on the main thread.
    Handler(Looper.getMainLooper()).post {
      // The channel is checked again because onDetachedFromEngine may clear it before the posted
      // block runs.
      channel?.invokeMethod(method, arguments)
    }
  }

  /**
   * Adapts the attached activity's lifecycle and throws if no activity is attached.
   */
  override val lifecycle: Lifecycle
    get() {
      val binding: ActivityPluginBinding = activityBinding
        ?: throw IllegalStateException("getLifecycle when no activity")
      return FlutterLifecycleAdapter.getActivityLifecycle(binding)
    }


  override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
    Log.d(TAG, "Attached to an Activity")
    activityBinding = activityPluginBinding
    // Registering the listener routes permission results, including those for request code 22, to
    // onRequestPermissionsResult.
    activityBinding !!.addRequestPermissionsResultListener(this)
  }

  /**
   * Called once per engine when attached.
   */
  override fun onAttachedToEngine(
    flutterPluginBinding: FlutterPluginBinding
  ) {
    Log.d(TAG, "onAttachedToEngine")

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "co.protectionpro/native_camera")
    // From here on, every call on the channel reaches onMethodCall.
    channel !!.setMethodCallHandler(this)

    pluginBinding = flutterPluginBinding
    Log.d(TAG, "CameraX.initialize")
  }

  override fun onDetachedFromActivity() {
    Log.d(TAG, "Detached from Activity. Clean up references.")
    // A full detach drops the session; the channel stays with the engine. The camera is stopped
    // before the shared CameraPreview is released, and a later "initialize" builds a new session
    // through camera.
    cameraSession?.stopCamera()
    CameraPreviewHolder.instance.release()
    cameraSession = null

    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "The Activity was destroyed to change configuration.")
    // On a configuration change, only the camera is stopped. The session and the shared texture
    // are kept for the activity that reattaches.
    cameraSession?.stopCamera()
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
  }

  override fun onDetachedFromEngine(
    binding: FlutterPluginBinding
  ) {
    Log.d(TAG, "onDetachedFromEngine")
    channel?.setMethodCallHandler(null)
    channel = null
    pluginBinding = null
    // The camera is stopped, but the session reference stays.
    cameraSession?.stopCamera()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "onMethodCall: ${call.method}")
    when (call.method) {
      "changeFacing" -> {
        // facing is null if the argument is missing. It is passed on as is and echoed to Dart as
        // "facingChanged".
        val facing = call.argument<Int>("facing")
        cameraSession?.setFacing(facing)
        invokeMethod("facingChanged", mapOf("facing" to facing))
        channel ?: return
        result.success(null)
      }

      "setupSession" -> {
        cameraSession?.setupSession(
          barcodeFormats = call.argument<List<String>>("formats"),
          lensFacing = call.argument<Int>("facing")
        )

        channel ?: return

        // Reports the current texture id, or null if no texture exists yet.
        val payload = mapOf("textureId" to CameraPreviewHolder.instance.getTextureId())
        result.success(payload)
      }

      "stop" -> {
        cameraSession?.stopCamera()
        channel ?: return
        result.success(null)
      }

      "checkCameraAccess" -> {
        // Replies false right away and then asks the user. The real outcome reaches Dart later as
        // "permissionsChanged", sent from onRequestPermissionsResult under the same request code
        // 22.
        if (!hasPermissions()) {
          Log.d(TAG, "Requesting Permissions")
          if (channel != null) {
            result.success(false)
          }

          activityBinding?.activity?.requestPermissions(CameraPermissions.permissions(), 22)
          return
        }
        channel ?: return
        result.success(true)
      }

      "focus" -> {
        cameraSession?.autoFocus()
        channel ?: return
        result.success(null)
      }

      "start" -> {
        cameraSession?.startCamera()
        channel ?: return
        result.success(null)
      }

      "initialize" -> {
        Log.d(TAG, "initialize")
        // The texture is created before the session, so the shared CameraPreview has a surface
        // when CameraX requests one.
        val textureId = CameraPreviewHolder
          .instance
          .initializeTexture(pluginBinding!!)

        Log.d(TAG, "Flutter texture id is $textureId")
        // The camera getter builds the session if none exists, for example after a full activity
        // detach.
        camera.initialize(
          facing = call.argument<Int>("facing"),
          barcodeFormats = call.argument<List<String>>("formats")
        )

        channel ?: return
        val payload = mapOf("textureId" to textureId)
        result.success(payload)
      }

      else -> {
        channel ?: return
        // Any method name not matched above is answered as not implemented.
        result.notImplemented()
      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
    Log.d(TAG, "New Activity after a configuration change.")
    // Only the binding and listener are restored here. The session kept across the configuration
    // change is reused.
    activityBinding = activityPluginBinding
    activityBinding!!.addRequestPermissionsResultListener(this)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    // Only code 22 is handled; other codes return false and are left for other listeners. The
    // outcome is read again from hasPermissions rather than grantResults. If the user grants one
    // of two permissions, for example, false is sent.
    when (requestCode) {
      22 -> {
        val permissionGranted = hasPermissions()
        if (permissionGranted) {
          Log.d(TAG, "All Permissions granted by the user.")
        } else {
          Log.d(TAG, "Permissions not granted by the user.")
        }
        invokeMethod("permissionsChanged", mapOf("permissions" to permissionGranted))
        return true
      }
    }
    return false
  }
}
