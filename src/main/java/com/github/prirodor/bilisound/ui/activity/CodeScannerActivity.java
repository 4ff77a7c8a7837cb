/*
 * Opens the camera to scan a QR code, hands the decoded text back to the caller in the
 * "CODE_SCANNER_RESULT" extra, and closes. Camera permission is checked first, and the
 * ZXingScannerView is only created once permission is granted, either right away or from the
 * permission callback. onResume and onPause start and stop the camera only after the view exists,
 * so they do nothing while permission is pending.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound3.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CodeScannerActivity extends BaseActivity
    implements ZXingScannerView.ResultHandler {
    /**
     * Null until camera permission is granted; every use either checks for null or follows
     * initScanner.
     */
    private ZXingScannerView scannerView;
    @BindView(R.id.scanner_view_finder)
    FrameLayout scannerViewfinder;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        this.requestCameraAndStart();
    }

    private void initScanner() {
        // Makes initScanner idempotent: the requestCameraAndStart call at its end re-enters here
        // and returns at this check, since scannerView is already set.
        if (scannerView != null) {
            return;
        }
        scannerView = new ZXingScannerView(this);
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        // Restricts decoding to QR codes only.
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);
        // The scanner view is placed inside the layout's viewfinder container, so it only appears
        // once it has been created.
        scannerViewfinder.addView(scannerView);
        this.requestCameraAndStart();
    }

    public void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        if (scannerView == null) {
            return;
        }
        scannerView.setResultHandler(this); // Register ourselves as a
        // handler for scan results.
        scannerView.startCamera(); // Start camera on resume
    }

    public void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        if (scannerView == null) {
            return;
        }
        scannerView.stopCamera(); // Stop camera on pause
    }

    /**
     * Returns the first decoded text and then closes the screen through finish, which uses the
     * pop-out animation.
     */
    @Override public void handleResult(Result result) {
        String scanned = result.getText();
        Intent scannedIntent = new Intent();
        scannedIntent.putExtra("CODE_SCANNER_RESULT", scanned);
        setResult(RESULT_OK, scannedIntent);
        finish();
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    private void requestCameraAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CodeScannerActivity.this,
                new String[]{Manifest.permission.CAMERA},
                7820);
            return;
        }
        this.initScanner();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[],
                                                     int[] grantResults) {
        switch (requestCode) {
            case 7820: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.initScanner();
                    // After a grant from the permission dialog the camera is started here
                    // directly, because onResume may already have run while scannerView was still
                    // null.
                    scannerView.setResultHandler(this); // Register ourselves as a
                    // handler for scan results.
                    scannerView.startCamera();
                } else {
                    // A denial or an empty result closes the scanner, since there is nothing to
                    // show without the camera.
                    Toast.makeText(CodeScannerActivity.this,
                        "Permission denied.",
                        Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                return;
            }
        }
    }
}
