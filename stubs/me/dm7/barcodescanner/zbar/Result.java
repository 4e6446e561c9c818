/*
 * Stand-in for the barcode scanner library's scan result (see ZBarScannerView); with no camera none is ever made.
 */
package me.dm7.barcodescanner.zbar;

public class Result {

    public String getContents() {
        return null;
    }
}
