/*
 * Follows a barcode scan from the products screen and back under Robolectric. The camera button
 * must start the scanner activity for a result. The test then raises the preview surface, feeds
 * frames through the shadow camera and returns the scanner's result intent to the products screen,
 * reusing the same request intent. A frame without a code must leave the scanner open. A frame
 * with a drawn EAN-13 must finish it with RESULT_OK, free the camera on destroy and fill the EAN
 * and description fields. Backing out must give RESULT_CANCELED and the read-error toast.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.android.AppTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

public class ScannerTest extends AppTest {

    /**
     * Reflection reaches the private camera field so the test holds the very Camera the activity
     * opened, whose shadow reports previewing and release and delivers frames; renaming that field
     * makes getDeclaredField throw NoSuchFieldException.
     */
    private static Camera cameraOf(SampleFullScreenBarcodeActivity scanner) throws Exception {
        Field field = SampleFullScreenBarcodeActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** An NV21 preview frame of the camera's size that shows the EAN-13 code, white around it. */
    private static byte[] frameWith(String ean, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a width*height luminance plane followed by half as many chroma bytes, hence 3/2;
        // a 640x480 preview needs 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The barcode is 40 pixels narrower than the frame and half its height, so the 20-pixel
        // offset below leaves white on both sides.
        BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.width - 40, size.height / 2);
        // Starting a quarter of the way down centres the half-height bars vertically.
        int top = size.height / 4;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Only the luminance plane is drawn on; a set module becomes 0, which is black.
                if (bars.get(x, y)) frame[(top + y) * size.width + 20 + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeReturnsToProductosAndLoadsTheProduct() throws Exception {
        catalogue().createEAN("08410000000016", "Yogur natural", 8, "U", "LACTEOS", "YOGUR", "1004", 1, 0, 0);
        ActivityProductos productos = Robolectric.buildActivity(ActivityProductos.class).setup().get();
        productos.findViewById(R.id.btnCam).performClick();
        // This same intent is handed to receiveResult later so the result matches the request the
        // products screen made.
        Intent scan = shadowOf(productos).getNextStartedActivityForResult().intent;
        assertEquals(SampleFullScreenBarcodeActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<SampleFullScreenBarcodeActivity> controller = Robolectric.buildActivity(SampleFullScreenBarcodeActivity.class, scan).setup();
        SampleFullScreenBarcodeActivity scanner = controller.get();
        // The preview surface comes up, as the window system does on a device.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = cameraOf(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        // A frame of zero bytes holds no code, so the scanner must stay open after it.
        shadowOf(camera).invokePreviewCallback(new byte[camera.getParameters().getPreviewSize().width * camera.getParameters().getPreviewSize().height * 3 / 2]);
        assertTrue(!scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameWith("8410000000016", camera));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The camera must be released once the scanner has gone through pause, stop and destroy.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        // Thirteen digits were encoded, yet the EAN field is expected to hold the stored
        // fourteen-digit form with its leading zero.
        shadowOf(productos).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("08410000000016", ((EditText) productos.findViewById(R.id.etEAN)).getText().toString());
        assertEquals("Yogur natural", ((EditText) productos.findViewById(R.id.myautocomplete)).getText().toString());
    }

    @Test
    public void backFromTheScannerShowsTheReadError() {
        // Only the setup done by catalogue() is needed here; the adapter it returns is unused.
        catalogue();
        ActivityProductos productos = Robolectric.buildActivity(ActivityProductos.class).setup().get();
        productos.findViewById(R.id.btnCam).performClick();
        Intent scan = shadowOf(productos).getNextStartedActivityForResult().intent;
        SampleFullScreenBarcodeActivity scanner = Robolectric.buildActivity(SampleFullScreenBarcodeActivity.class, scan).setup().get();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(productos).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(productos.getString(R.string.errorLeerCodigoBarras), ShadowToast.getTextOfLatestToast());
    }
}
