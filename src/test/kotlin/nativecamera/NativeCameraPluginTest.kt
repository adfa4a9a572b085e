/*
 * Tests the plugin through its channel: each test steps Host through calls and host actions and
 * compares the exact answers and events. Frames are PNGs of ZXing-made codes named in the
 * camera.frames property. ProcessCameraProvider hands them to the analyzer when start binds, so
 * detections arrive within the start step. ShadowLog entries confirm binds, focus actions and
 * declined surface requests. Each test gets a new Host, and the After hook detaches and clears the
 * property.
 */
package nativecamera

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_FRONT
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NativeCameraPluginTest {
  private val host = Host()
  /**
   * A call answered with null, with nothing else sent.
   */
  private val answered = listOf("answer" to null)

  @After
  fun detach() {
    // Also runs where the test already detached, and clears the frames so the next test starts
    // with none.
    host.step("detach")
    System.clearProperty("camera.frames")
  }

  @Test
  fun `channel answers while attached, a full detach stops the camera and releases the texture, and a new activity is served`() {
    assertEquals(listOf("notImplemented" to null), host.step("unknownMethod"))
    host.plugin.onDetachedFromActivityForConfigChanges()
    host.plugin.onReattachedToActivityForConfigChanges(host)
    // Leaves a permission request for grant to answer.
    host.step("checkCameraAccess")
    // The permission listener is registered once again after the configuration change.
    assertEquals(listOf("permissionsChanged" to mapOf("permissions" to true)), host.step("grant"))
    host.step("initialize facing=1")
    host.step("start")
    // This is the provider the plugin bound, because getInstance keeps returning it until shutdown
    // clears it.
    val provider = ProcessCameraProvider.getInstance(host.activity).get()

    host.plugin.onDetachedFromActivity()
    assertTrue(host.textures.isEmpty())
    assertNotSame(provider, ProcessCameraProvider.getInstance(host.activity).get())
    // A new activity on the same engine is served again.
    host.plugin.onAttachedToActivity(host)
    // Id 1, since Host never reuses id 0.
    assertEquals(listOf("answer" to mapOf("textureId" to 1L)), host.step("initialize facing=1"))
    host.step("detach")
    assertEquals(listOf("missingPlugin" to null), host.step("focus"))
  }

  @Test
  fun `camera access is requested with code 22 and the user's answer is sent`() {
    // Without the permission, the check answers false and requests it.
    assertEquals(listOf("answer" to false), host.step("checkCameraAccess"))
    val request = shadowOf(host.activity).lastRequestedPermission
    // The listener handles only this code; the call with 23 below returns false.
    assertEquals(22, request.requestCode)
    assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    // An answer to another request is left to other listeners.
    assertFalse(host.plugin.onRequestPermissionsResult(23, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)))

    // Granting sends an event and no answer, since grant is not a channel call.
    assertEquals(listOf("permissionsChanged" to mapOf("permissions" to true)), host.step("grant"))
    assertEquals(listOf("answer" to true), host.step("checkCameraAccess"))
  }

  @Test
  fun `initialize answers a new texture, and setupSession its id and settings for the next start`() {
    // Before initialize there is no texture, so the id is null.
    assertEquals(listOf("answer" to mapOf("textureId" to null)), host.step("setupSession facing=0"))
    val answer = host.step("initialize facing=1 formats=QR_CODE")
    val textureId = host.textures.keys.single()
    assertEquals(listOf("answer" to mapOf("textureId" to textureId)), answer)
    // Keeps the texture; the arguments form a map, so their order does not matter.
    assertEquals(listOf("answer" to mapOf("textureId" to textureId)), host.step("setupSession formats=EAN_13 facing=0"))

    showFrame(BarcodeFormat.QR_CODE to "qr text", BarcodeFormat.EAN_13 to EAN)
    // Only EAN-13 is asked for now, so the QR code is not sent.
    assertEquals(listOf(EAN), codesDetected(host.step("start")))
    // Lens 0 comes from setupSession's facing=0, not from initialize's facing=1.
    assertTrue(logged("CameraX", "bound Preview on lens 0"))
  }

  @Test
  fun `start binds the preview to the texture and sends the sizes`() {
    host.step("initialize facing=1")
    // No frames property is set here, so no codeDetected follows the sizes.
    assertEquals(
      answered + listOf(
        "orientationChanged" to mapOf("orientation" to 0),
        "textureSize" to mapOf("height" to 1200, "width" to 1200),
        "analysisSize" to mapOf("height" to 1920, "width" to 1080)
      ),
      host.step("start")
    )
    assertTrue(logged("NativeCameraPreview", "surface provided"))
  }

  @Test
  fun `codes of the asked formats in a frame are sent`() {
    // Written before start, which reads the property when it binds the analysis.
    showFrame(BarcodeFormat.QR_CODE to "qr text", BarcodeFormat.EAN_13 to EAN)
    host.step("initialize facing=1 formats=QR_CODE,EAN_13")
    val detected = host.step("start").single { it.first == "codeDetected" }.second as Map<*, *>
    assertEquals(setOf("qr text", EAN), (detected["codes"] as List<*>).toSet())
    assertEquals(2, (detected["boxes"] as List<*>).count { it != "" })
    assertEquals(2, (detected["corners"] as List<*>).count { (it as List<*>).size >= 4 })
  }

  @Test
  fun `unknown formats are dropped, Code 128 stays on, and no list scans all`() {
    // Three 440-pixel cells make a frame 1320 by 440.
    showFrame(BarcodeFormat.QR_CODE to "qr text", BarcodeFormat.EAN_13 to EAN, BarcodeFormat.CODE_128 to "C128")
    host.step("initialize facing=1 formats=QR_CODE,NO_SUCH_FORMAT")
    // NO_SUCH_FORMAT is dropped; Code 128 is found without being asked for, while EAN-13 is not.
    assertEquals(setOf("qr text", "C128"), codesDetected(host.step("start")).toSet())
    host.step("stop")
    // No formats this time, so the next start finds all three codes.
    host.step("setupSession facing=1")
    assertEquals(setOf("qr text", EAN, "C128"), codesDetected(host.step("start")).toSet())
  }

  @Test
  fun `focus reaches the bound camera only`() {
    host.step("initialize facing=1")
    // No camera is bound yet, so this focus logs nothing.
    assertEquals(answered, host.step("focus"))
    host.step("start")
    assertEquals(answered, host.step("focus"))
    // The centre point, normalized by SurfaceOrientedMeteringPointFactory, with flag 1 being
    // FLAG_AF.
    assertEquals(listOf("focus and metering at (0.5, 0.5), flags 1"), ShadowLog.getLogsForTag("CameraX").map { it.msg }.filter { it.startsWith("focus") })
  }

  @Test
  fun `changeFacing sends the caller's value and the lens serves the next start`() {
    host.step("initialize facing=1")
    // distinct() folds repeated identical replies into one.
    assertEquals(answered + ("facingChanged" to mapOf("facing" to 0)), host.step("changeFacing facing=0").distinct())
    host.step("start")
    assertTrue(logged("CameraX", "bound Preview on lens 0"))
  }

  @Test
  fun `stop unbinds and drops the provider and the display listener`() {
    host.step("initialize facing=1")
    host.step("start")
    val provider = ProcessCameraProvider.getInstance(host.activity).get()
    assertEquals(answered, host.step("stop"))
    // Nothing is sent, so the display listener is gone.
    assertEquals(emptyList<Any>(), host.step("rotate"))

    assertEquals(listOf("answer", "orientationChanged", "textureSize", "analysisSize"), host.step("start").map { it.first })
    // stop shut the old provider down, so getInstance made a new one.
    assertNotSame(provider, ProcessCameraProvider.getInstance(host.activity).get())
  }

  @Test
  fun `turning the display sends the new orientation, and the texture size until it settles`() {
    host.step("initialize facing=1")
    host.step("start")
    // Back lens, with the rotation index going from 0 to 1: 90 degrees.
    assertEquals(
      listOf("orientationChanged" to mapOf("orientation" to 90), "textureSize" to mapOf("height" to 1200, "width" to 1200)),
      host.step("rotate")
    )
    assertEquals(listOf("orientationChanged" to mapOf("orientation" to 180)), host.step("rotate"))
  }

  @Test
  fun `orientation is the display's rotation, mirrored for the front lens`() {
    val display = ShadowDisplay.getDefaultDisplay()
    // ROTATION_270 is index 3: 270 on the back lens, and (360 - 270) % 360 = 90 on the front.
    shadowOf(display).setRotation(Surface.ROTATION_270)
    assertEquals(270, OrientationUtil.orientationOf(display, LENS_FACING_BACK))
    assertEquals(90, OrientationUtil.orientationOf(display, LENS_FACING_FRONT))
    shadowOf(display).setRotation(Surface.ROTATION_0)
    assertEquals(0, OrientationUtil.orientationOf(display, LENS_FACING_FRONT))
    assertEquals(7, OrientationUtil.orientationOf(null, LENS_FACING_BACK, 7))
    // 0 is front; 1 and null are back.
    assertEquals(listOf(LENS_FACING_FRONT, LENS_FACING_BACK, LENS_FACING_BACK), listOf(0, 1, null).map(OrientationUtil::toLensFacing))
  }

  @Test
  fun `calls before initialize answer and do nothing`() {
    // Each call answers null and binds nothing, so the CameraX logs stay empty.
    for (call in listOf("start", "focus", "stop")) {
      assertEquals(answered, host.step(call))
    }
    assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("CameraX"))
  }

  @Test
  fun `a surface request before a texture exists is declined`() {
    // A fresh CameraPreview rather than the shared one.
    CameraPreview().onSurfaceRequested(SurfaceRequest(Size(1200, 1200)))
    assertTrue(logged("CameraX", "surface request for 1200x1200 declined"))
  }

  @Test
  fun `a frame without a media image is caught and logged`() {
    // ImageIO cannot read text, so this frame has a null image.
    System.setProperty("camera.frames", File.createTempFile("frame", ".txt").apply { writeText("no picture") }.path)
    host.step("initialize facing=1")
    // start still answers and sends its events; the failure is only logged.
    assertEquals(listOf("answer", "orientationChanged", "textureSize", "analysisSize"), host.step("start").map { it.first })
    assertTrue(ShadowLog.getLogsForTag("NativeCamera").any { it.msg.startsWith("Failed to process image") })
  }

  /**
   * True when some entry under the tag has exactly this message.
   */
  private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }

  /**
   * The codes of the step's only codeDetected event; throws on none or several.
   */
  private fun codesDetected(replies: List<Pair<String, Any?>>) =
    (replies.single { it.first == "codeDetected" }.second as Map<*, *>)["codes"] as List<*>

  /** Writes one frame holding the codes side by side, and names it in camera.frames. */
  private fun showFrame(vararg codes: Pair<BarcodeFormat, String>) {
    // Each code is a 400 by 400 matrix, drawn in its own 440-pixel cell with a 20-pixel white
    // margin.
    val matrices = codes.map { (format, text) -> MultiFormatWriter().encode(text, format, 400, 400) }
    val picture = BufferedImage(440 * codes.size, 440, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until picture.width) for (y in 0 until picture.height) {
      // For x = 900: cell 900 / 440 = 2, and matrix column 900 % 440 - 20 = 0.
      val matrix = matrices[x / 440]
      val black = x % 440 - 20 in 0 until matrix.width && y - 20 in 0 until matrix.height && matrix[x % 440 - 20, y - 20]
      picture.setRGB(x, y, if (black) 0 else 0xFFFFFF)
    }
    val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
    ImageIO.write(picture, "png", file)
    System.setProperty("camera.frames", file.path)
  }

  private companion object {
    const val EAN = "4006381333931"
  }
}
