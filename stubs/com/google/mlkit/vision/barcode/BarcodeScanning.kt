// Stand-in for ML Kit barcode scanning, whose served build decodes in native code: only what the
// plugin calls. Decoding is handed to ZXing, on the frame's luminance.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class Barcode(val displayValue: String?, val boundingBox: Rect?, val cornerPoints: Array<Point>?) {
  companion object {
    const val FORMAT_CODE_128 = 1
    const val FORMAT_CODE_39 = 2
    const val FORMAT_CODE_93 = 4
    const val FORMAT_CODABAR = 8
    const val FORMAT_DATA_MATRIX = 16
    const val FORMAT_EAN_13 = 32
    const val FORMAT_EAN_8 = 64
    const val FORMAT_ITF = 128
    const val FORMAT_QR_CODE = 256
    const val FORMAT_UPC_A = 512
    const val FORMAT_UPC_E = 1024
    const val FORMAT_AZTEC = 4096
  }
}

/** With no formats set, every format is scanned. */
class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
  class Builder {
    private var formats = emptyList<Int>()

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.asList() }

    fun build() = BarcodeScannerOptions(formats)
  }
}

object BarcodeScanning {
  fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
  private val hints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to (options.formats.ifEmpty { ZXING_FORMATS.keys }).map { ZXING_FORMATS[it] },
  )

  /** Every code that ZXing finds in the frame; an empty list when there is none. */
  fun process(image: InputImage): Task<List<Barcode>> {
    // Decodes at once and returns a completed task; real ML Kit completes the task later, off the
    // calling thread.
    val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
    val results = try {
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
    } catch (e: NotFoundException) {
      emptyArray()
    }
    return Tasks.forResult(results.map { result ->
      val points = result.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) }
      val box = Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
      Barcode(result.text, box, points.toTypedArray())
    })
  }

  fun close() {}

  private companion object {
    val ZXING_FORMATS = mapOf(
      Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
      Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
      Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
      Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
      Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
      Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
      Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
      Barcode.FORMAT_ITF to BarcodeFormat.ITF,
      Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
      Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
      Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
      Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
    )
  }
}
