// Stand-in for the Flutter engine's plugin API (the host program): only what the plugin calls.
package io.flutter.view

import android.graphics.SurfaceTexture

/** Implemented by the host, which owns the textures. */
interface TextureRegistry {
  fun createSurfaceTexture(): SurfaceTextureEntry

  interface SurfaceTextureEntry {
    fun surfaceTexture(): SurfaceTexture

    fun id(): Long

    fun release()
  }
}
