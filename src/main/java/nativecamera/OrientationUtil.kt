/*
 * Turns the channel's facing number into a CameraX lens constant, and a display's rotation into
 * degrees that are mirrored for the front lens.
 */
package nativecamera

import android.view.Display
import androidx.camera.core.CameraSelector

object OrientationUtil {
    /**
     * 0 is the front lens; anything else, null included, the back lens.
     */
    fun toLensFacing(facing: Int?): Int =
        if (facing == 0) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK

    /**
     * The display's rotation in degrees, mirrored for the front lens; [noDisplay] without a display.
     */
    fun orientationOf(display: Display?, lensFacing: Int, noDisplay: Int = 0): Int {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        val degrees = (display ?: return noDisplay).rotation * 90
        // Mirroring swaps 90 and 270, and the modulo keeps 0 at 0 instead of 360.
        return if (lensFacing == CameraSelector.LENS_FACING_FRONT) (360 - degrees) % 360 else degrees
    }

    /**
     * Log label: the rotation index times 90, so index 3 reads as 270 degrees.
     */
    fun describe(display: Display?): String =
        display?.let { "display ${it.displayId} at ${it.rotation * 90} degrees" } ?: "no display"
}
