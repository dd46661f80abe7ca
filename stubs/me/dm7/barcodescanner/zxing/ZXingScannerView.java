// Stand-in for the barcode scanner view (me.dm7.barcodescanner:zxing), which is not served and
// needs a camera: a plain view that decodes, with zxing core, the QR code in each camera frame
// handed to onFrame() while the camera is on, and gives the first result to its ResultHandler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZXingScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn = false;

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Only sets the flag that onFrame reads, unlike the real view, which opens the device camera
     * and starts its preview here.
     */
    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    /**
     * Takes one camera frame. Frames are dropped while the camera is off. A frame holding a QR code
     * stops the camera and hands the result to the handler, which gets at most one result per
     * startCamera().
     */
    public void onFrame(Bitmap frame) {
        if (!cameraOn || resultHandler == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            // Reads only QR codes, while the real view by default tries every barcode format it
            // supports.
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return;
        }
        cameraOn = false;
        resultHandler.handleResult(result);
    }
}
