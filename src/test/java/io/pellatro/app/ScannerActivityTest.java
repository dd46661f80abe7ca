/*
 * Tests ScannerActivity through its ZXingScannerView. A generated frame holding a QR code is
 * pushed straight into the view, and the activity must finish with RESULT_OK and the decoded text
 * in the url extra. A denied camera permission must also make it finish.
 */
package io.pellatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * Encodes the text with ZXing as a 240×240 QR matrix and paints each module black or white
     * into an ARGB bitmap, giving the scanner a high-contrast frame of known size to decode.
     */
    static Bitmap qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return frame;
    }

    @Test
    public void aFrameHoldingAQrCodeReturnsItsTextAlsoAfterThePauseAndResumeOfAnAppSwitch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The pause and resume after setup reproduce an app switch, so a frame must still be
        // handled after that cycle.
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().pause().resume().get();
        ZXingScannerView scanner = activity.findViewById(R.id.scannerView);

        scanner.onFrame(qrFrame("https://maps.example/v/sample-mall"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://maps.example/v/sample-mall", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void aDeniedCameraPermissionClosesTheScanner() {
        // No camera permission is granted here. The denial is delivered directly to
        // onRequestPermissionsResult, with no system dialog.
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
    }
}
