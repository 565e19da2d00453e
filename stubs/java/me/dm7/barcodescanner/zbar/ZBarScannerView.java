// Stand-in for the ZBar barcode scanner library's ZBarScannerView: the camera preview and the native
// decoder cannot run here, so this is a plain view that holds the camera it is given (released on
// stopCamera) and never decodes; a scan result reaches the app as handleResult(Result) on its
// ResultHandler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private Camera camera;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setFlash(boolean flag) {
    }

    public void setAutoFocus(boolean state) {
    }

    public void startCamera(Camera camera) {
        this.camera = camera;
    }

    public void stopCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
