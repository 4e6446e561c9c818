/*
 * Stand-in for the barcode scanner library's formats (see ZBarScannerView).
 */
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE
}
