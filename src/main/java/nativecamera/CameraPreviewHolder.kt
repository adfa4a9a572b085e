/*
 * One shared CameraPreview, made on first use; get returns that same instance.
 */
package nativecamera

/**
 * Holds the one CameraPreview that the plugin (texture) and the controller (surface provider)
 * share.
 */
object CameraPreviewHolder {
  val instance = CameraPreview()

  fun get() = instance
}
