/*
 * Names the barcode formats callers may request and maps each name to its ML Kit format constant.
 * BarcodeProcessor filters requested names against the list and then looks up their codes in the
 * map.
 */
package nativecamera

import com.google.mlkit.vision.barcode.Barcode

/**
 * Formats supported by the package which may passed as initial parameters.
 */
object BarcodeFormats {
    fun getSupportedFormats(): List<String> = SUPPORTED_FORMATS

    fun getFormatCodes(): Map<String, Int?> = FORMAT_CODES

    private val SUPPORTED_FORMATS: List<String> = listOf(
        "AZTEC",
        "CODABAR",
        "CODE_128",
        "CODE_39",
        "CODE_93",
        "DATA_MATRIX",
        "EAN_13",
        "EAN_8",
        "ITF",
        "QR_CODE",
        "UPC_A",
        "UPC_E"
    )

    /**
     * Looking up an unknown name with the [] operator gives null, and callers drop it with
     * mapNotNull; withDefault changes only getValue lookups.
     */
    private val FORMAT_CODES: Map<String, Int?> = mapOf(
        "AZTEC" to Barcode.FORMAT_AZTEC,
        "CODABAR" to Barcode.FORMAT_CODABAR,
        "CODE_128" to Barcode.FORMAT_CODE_128,
        "CODE_39" to Barcode.FORMAT_CODE_39,
        "CODE_93" to Barcode.FORMAT_CODE_93,
        "DATA_MATRIX" to Barcode.FORMAT_DATA_MATRIX,
        "EAN_13" to Barcode.FORMAT_EAN_13,
        "EAN_8" to Barcode.FORMAT_EAN_8,
        "ITF" to Barcode.FORMAT_ITF,
        "QR_CODE" to Barcode.FORMAT_QR_CODE,
        "UPC_A" to Barcode.FORMAT_UPC_A,
        "UPC_E" to Barcode.FORMAT_UPC_E
    ).withDefault { null }
}
