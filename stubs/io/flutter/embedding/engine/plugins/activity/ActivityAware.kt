// Stand-in for the Flutter engine's plugin API (the host program): only what the plugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)

  fun onDetachedFromActivityForConfigChanges()

  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

  fun onDetachedFromActivity()
}

/** Implemented by the host, which holds the activity and passes on the permission answers. */
interface ActivityPluginBinding {
  val activity: Activity
  /**
   * Typed here; the real binding returns an untyped object for FlutterLifecycleAdapter to unwrap.
   */
  val lifecycle: Lifecycle

  fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener)

  fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
}
