/*
 * Drives the plugin with no device or Flutter engine: Host plays the engine, attaches the plugin
 * and turns each text step into a channel call or a host action. Each step clears the replies,
 * dispatches, then runs the main looper until it is quiet, so events the plugin posts land in that
 * step's list. The steps come from the calls property or the default script.
 */
package nativecamera

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.flutter.view.TextureRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The example: the engine's part for the plugin, step by step.
 * mvn -q test -Dtest=NativeCameraExample -Dcamera.frames=a.png,b.png -Dcalls="checkCameraAccess;grant;..."
 */
@RunWith(RobolectricTestRunner::class)
class NativeCameraExample {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    val host = Host()
    (System.getProperty("calls") ?: DEFAULT_CALLS).split(';').forEach { host.step(it.trim()) }
    ShadowLog.stream = null
  }

  private companion object {
    const val DEFAULT_CALLS = "checkCameraAccess;grant;checkCameraAccess;initialize facing=1 formats=QR_CODE,EAN_13;" +
      "start;focus;rotate;changeFacing facing=0;stop;detach"
  }
}

/**
 * Plays the Flutter engine: holds the activity, its lifecycle and the textures, attaches the plugin,
 * routes the channel's calls to it and passes on the user's permission answers.
 */
class Host : BinaryMessenger, TextureRegistry, ActivityPluginBinding {
  override val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Always RESUMED; observers are neither kept nor notified.
   */
  override val lifecycle = object : Lifecycle() {
    override val currentState = State.RESUMED

    override fun addObserver(observer: LifecycleObserver) {}

    override fun removeObserver(observer: LifecycleObserver) {}
  }
  val plugin = NativeCameraPlugin()
  val engine = FlutterPluginBinding(this, this)
  val textures = mutableMapOf<Long, SurfaceTexture>()
  /**
   * Ids count up from 0 and are never reused, so a texture made after a release gets the next id.
   */
  private var nextTextureId = 0L
  private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
  private val listeners = mutableListOf<RequestPermissionsResultListener>()
  /** What came back in the current step: (answer kind, value) or (event, arguments). */
  private val replies = mutableListOf<Pair<String, Any?>>()

  /**
   * Runs after the fields above are set. The engine is attached before the activity, and detach
   * undoes them in reverse.
   */
  init {
    plugin.onAttachedToEngine(engine)
    plugin.onAttachedToActivity(this)
  }

  /** Runs a call "method key=value ..." or a host action (grant, deny, rotate, detach); returns what came back. */
  fun step(line: String): List<Pair<String, Any?>> {
    println("> $line")
    replies.clear()
    // The line needs at least one word: the method or host action.
    val words = line.split(' ').filter { it.isNotEmpty() }
    // rotate is a quarter turn, with rotation index 3 wrapping to 0.
    when (words[0]) {
      "grant", "deny" -> answerPermissionRequest(words[0] == "grant")
      "rotate" -> activity.windowManager.defaultDisplay.let { shadowOf(it).setRotation((it.rotation + 1) % 4) }
      "detach" -> {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
      }
      else -> {
        // Each later word must be key=value: facing=1 gives the Int 1, and formats=QR_CODE,EAN_13
        // gives a list of two strings.
        val arguments = words.drop(1).associate { word ->
          val (key, value) = word.split('=', limit = 2)
          key to (value.toIntOrNull() ?: value.split(','))
        }
        // A success is recorded as answer; there is no error path.
        val result = object : MethodChannel.Result {
          override fun success(result: Any?) = reply("answer", result)

          override fun notImplemented() = reply("notImplemented", null)
        }
        // With no handler, as after detach, the step records missingPlugin.
        handlers["co.protectionpro/native_camera"]?.onMethodCall(MethodCall(words[0], arguments), result)
          ?: reply("missingPlugin", null)
      }
    }
    settle()
    return replies.toList()
  }

  private fun reply(name: String, value: Any?) {
    println("  $name: $value")
    replies += name to value
  }

  /** Runs the main looper until the background work has settled. */
  private fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    // Ends after ten idle checks in a row, 20 ms apart. A queued task runs and resets the count,
    // which leaves other threads time to post back.
    while (quiet < 10) {
      if (looper.isIdle) {
        quiet++
        Thread.sleep(20)
      } else {
        looper.idle()
        quiet = 0
      }
    }
  }

  private fun answerPermissionRequest(granted: Boolean) {
    // Answers only the activity's latest request; with none, nothing happens.
    val request = shadowOf(activity).lastRequestedPermission ?: return
    val permissions = request.requestedPermissions
    if (granted) {
      // The grant state changes before the listeners run, so their permission checks see the
      // answer.
      shadowOf(activity.application).grantPermissions(*permissions)
    } else {
      shadowOf(activity.application).denyPermissions(*permissions)
    }
    val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // The list is copied so a listener may remove itself; the listeners' Boolean returns are
    // ignored.
    listeners.toList().forEach { it.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { answer }) }
  }

  override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    handlers[channel] = handler
  }

  /**
   * Outgoing invokeMethod calls become replies named after the method.
   */
  override fun send(channel: String, call: MethodCall) = reply(call.method, call.arguments)

  override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
    val id = nextTextureId++
    val texture = SurfaceTexture(id.toInt()).also { textures[id] = it }
    return object : TextureRegistry.SurfaceTextureEntry {
      override fun surfaceTexture() = texture

      override fun id() = id

      /**
       * Release only drops the id from textures.
       */
      override fun release() {
        textures.remove(id)
      }
    }
  }

  override fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
    listeners += listener
  }

  override fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
    listeners -= listener
  }
}
