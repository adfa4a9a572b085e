/*
 * Wraps an ML Kit barcode scanner as an ImageDetector. The constructor builds the scanner from the
 * requested format names, and detect hands each image to it. onResult turns the barcodes found
 * into display values, box strings and flattened corner lists for resultListener. close releases
 * the base detector and then the scanner.
 */
package nativecamera

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class BarcodeProcessor(
    context: Context,
    formats: List<String>?,
    private val resultListener: (codes: List<String>, boxes: List<String>, corners: List<List<Int>>) -> Unit
) : ImageDetector<List<Barcode>>(context) {

    private val scanner: BarcodeScanner

    init {
        Log.v("NativeCamera.BarcodeSP", "Barcodes formats: $formats")
        // Null or empty formats use the builder's default options.
        if (formats.isNullOrEmpty()) {
            scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build())
        } else {
            // Example: ["QR_CODE", "FOO"] keeps only the QR code constant. CODE_128 is always
            // passed first, so a list of only unknown names still scans CODE_128.
            val codes = formats
                .filter { BarcodeFormats.getSupportedFormats().contains(it) }
                .mapNotNull { BarcodeFormats.getFormatCodes()[it] }
            scanner = BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128, *codes.toIntArray())
                    .build()
            )
        }
    }

    override fun detect(image: InputImage): Task<List<Barcode>> = scanner.process(image)

    override fun onError(e: Exception) {
        Log.e("NativeCamera.BarcodeSP", "Barcode detection failed $e")
    }

    override fun close() {
        super.close()
        scanner.close()
    }

    override fun onResult(barcodes: List<Barcode>) {
        if (barcodes.isEmpty()) return

        // Corner points of each code, flattened to [x1, y1, x2, y2, ...].
        val corners = barcodes.mapNotNull { barcode ->
            barcode.cornerPoints?.map { point ->
                listOf(point.x, point.y)
            }?.flatten()
        }
        // codes and corners skip null entries, while boxes keeps one string per barcode, with ""
        // when there is no box, so the three lists can differ in length. A box is written as "left
        // top right bottom", for example "10 20 30 40".
        val codes = barcodes.mapNotNull { it.displayValue }
        val boxes = barcodes.map { it.boundingBox?.flattenToString() ?: "" }

        resultListener.invoke(codes, boxes, corners)
    }
}
