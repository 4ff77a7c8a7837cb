/*
 * Robolectric tests of the code scanner. A QR code is drawn into a synthetic camera frame and fed
 * to the scanner view, and the decoded text is returned to the home screen, which either searches
 * it or refuses it. A second test denies the camera permission and expects the scanner to close.
 * The scan helper needs the permission granted, the camera preview attached and the views laid out
 * before it feeds a frame.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound3.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestBase {
    /** Opens the scanner from the home screen's scan button and returns the scanned text. */
    private Intent scan(MainActivity main, String text) throws Exception {
        // The scan button starts the scanner for a result, and the captured intent is used to
        // build a real CodeScannerActivity.
        main.findViewById(R.id.main_search_area_right_extra_btn_scan_code).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera permission is granted before setup, so the scanner starts its preview instead
        // of asking.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        CodeScannerActivity scanner = Robolectric.buildActivity(CodeScannerActivity.class, open).setup().get();
        final ViewGroup finder = (ViewGroup) scanner.findViewById(R.id.scanner_view_finder);
        final ZXingScannerView view = (ZXingScannerView) finder.getChildAt(0);
        waitUntil("the camera preview", () -> view.getChildCount() > 0);
        View root = scanner.getWindow().getDecorView();
        // Lays out the window at 720 by 1280 so the scanner views have a size before a frame is
        // decoded.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        // the camera's frame: the QR code, black on white, in the middle of an NV21 preview
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code's side is half of the shorter preview edge; a 640 by 480 preview, for example,
        // gives a 240-pixel code.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size luma plane followed by interleaved chroma at a quarter size
        // per channel, so width*height*3/2 bytes; 640 by 480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma set to 255 makes the frame white, and chroma set to the neutral 128 leaves it
        // without colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y)) frame[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = 0;
        view.onPreviewFrame(frame, camera);
        // A successful decode finishes the scanner with RESULT_OK and the text in the result
        // intent.
        waitUntil("the scan", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scannedCodeIsSearchedAndACodeWithoutAidIsRefused() throws Exception {
        MainActivity main = launch();
        Intent result = scan(main, "av170001");
        assertEquals("av170001", result.getStringExtra("CODE_SCANNER_RESULT"));
        // The result is delivered to the home screen by hand, and a text with an aid starts a
        // search there.
        shadowOf(main).receiveResult(new Intent(main, CodeScannerActivity.class), Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_general_fragment_container).getVisibility());

        MainActivity again = launch();
        result = scan(again, "just words");
        shadowOf(again).receiveResult(new Intent(again, CodeScannerActivity.class), Activity.RESULT_OK, result);
        assertEquals(again.getString(R.string.input_format_incorrect), ShadowToast.getTextOfLatestToast());
        // A scanned text without an aid is refused, and the field stays empty.
        assertEquals("", ((EditText) again.findViewById(R.id.main_search_area_edit_text)).getText().toString());
    }

    @Test
    public void deniedCameraClosesTheScanner() {
        CodeScannerActivity scanner = Robolectric.buildActivity(CodeScannerActivity.class).setup().get();
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Answers the permission request with a denial; the scanner must toast and then finish.
        scanner.onRequestPermissionsResult(7820, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }
}
