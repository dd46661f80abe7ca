/*
 * Scans a barcode with the camera and returns its text to the caller under the "url" extra. The
 * camera starts in onCreate when the permission is already held, or in onRequestPermissionsResult
 * once it is granted; a refusal finishes the screen. onPause detaches the scanner view and stops
 * the camera, and onResume reattaches it and restarts the camera.
 */
package io.pellatro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    /**
     * Starts as true and is cleared only while the permission request is pending; onPause and
     * onResume touch the scanner layout only when it is true.
     */
    private boolean permissionGranted = true;

    @Override
    public void handleResult(Result rawResult) {
        // The first successful scan is returned with RESULT_OK and the screen closes.
        Intent intent = new Intent();
        intent.putExtra("url", rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        // To handle dynamic permission
        scannerView = findViewById(R.id.scannerView);
        // A denied permission asks for the camera with request code 0. The camera starts only on the
        // other branch or after the grant arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            permissionGranted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            scannerView.startCamera(); // Start camera
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (permissionGranted) {
            ConstraintLayout layout = findViewById(R.id.scannerLayout);
            // Detaches the scanner view, and any sibling, from the layout; onResume puts it back
            // when it has no parent.
            layout.removeAllViews();
        }
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 matches the request code used in onCreate.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            } else {
                // A refused or cancelled request closes the screen with the default result, so the
                // caller receives no url.
                finish();
            }
        }
    }

    /**
     * Puts back the scanner view that onPause removed and starts the camera again, once the
     * permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (permissionGranted) {
            if (scannerView.getParent() == null) {
                ConstraintLayout layout = findViewById(R.id.scannerLayout);
                layout.addView(scannerView);
            }
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }
}
