// Stand-in for the Flutter engine's plugin API (the host program): only what the plugin calls.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object FlutterLifecycleAdapter {
  /**
   * Passes the lifecycle through; the real adapter unwraps a hidden reference.
   */
  fun getActivityLifecycle(binding: ActivityPluginBinding): Lifecycle = binding.lifecycle
}
