/*
 * Supplies the camera permission as a new one-entry array on each call.
 */
package nativecamera

import android.Manifest

/** The permissions that the camera needs, checked and requested by the plugin. */
object CameraPermissions {
  fun permissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)
}
