/*
 * Stand-in for the barcode scanner library's camera view: the camera is a device, and the library's
 * native decoder does not load on this host. The view takes the scanner's settings and shows an empty
 * preview area; with no camera, no code is ever read.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void startCamera() {
    }

    public void startCamera(int cameraId) {
    }

    public void stopCamera() {
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
    }

    public interface ResultHandler {
        void handleResult(Result result);
    }
}
