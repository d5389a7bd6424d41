/*
 * Starts a local HTTP server before each test and stops it after. A single handler serves two
 * kinds of request. Paths under /img/ get a 40 × 30 PNG. Any other request is the image lookup:
 * its query is recorded, and the answer is the picture's address when the query ends with the milk
 * EAN, otherwise "null". The test points sGetImgURL at the server and checks what the ImageView
 * shows for each EAN.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.AppTest;
import com.android.codibarres_ddbb.DBAdapter;
import com.ralvolin.gestionproductos.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The product photo comes from the image service of sGetImgURL, here an HTTP server on this
 * machine: it answers the photo's address for a client and EAN, or "null" when there is none.
 */
public class ProductImageTest extends AppTest {

    private HttpServer server;
    private String base;
    /**
     * Set on the server's thread and read by the test after waitUntil has seen the picture.
     */
    private String askedQuery;

    @Before
    public void startImageService() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().startsWith("/img/")) {
                body = png.toByteArray();
            } else {
                askedQuery = exchange.getRequestURI().getQuery();
                // The answer is plain text: a full address to the PNG for EAN 08410000000012, or
                // "null" for any other EAN.
                body = (askedQuery.endsWith("08410000000012") ? base + "/img/leche.png" : "null").getBytes(StandardCharsets.ISO_8859_1);
            }
            // The length sent matches the body exactly, so the response ends after these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopImageService() {
        server.stop(0);
    }

    @Test
    public void servedPictureShowsAndMissingOneShowsNotAvailable() throws Exception {
        DBAdapter dba = catalogue();
        dba.createParametro("bMostrarImagenes", "true");
        dba.createParametro("sGetImgURL", base);
        online();
        ActivityProductos activity = Robolectric.buildActivity(ActivityProductos.class).setup().get();
        ImageView photo = activity.findViewById(R.id.ivFotoProducto);

        ProductosTest.typeEan(activity, "8410000000012");
        // The loaded photo is a BitmapDrawable that was not created from a resource id (-1), which
        // sets it apart from the app's placeholder drawables.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() == -1, 5000);
        // The lookup asks with the EAN padded to 14 digits, and this checks the exact query the
        // app sends.
        assertEquals("id=7345&img=08410000000012", askedQuery);

        ProductosTest.typeEan(activity, "8410000000029");
        // The "null" answer gives the not-available drawable, and the product can still be saved.
        waitUntil(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.product_imagennodisponible, 5000);
        assertTrue(activity.findViewById(R.id.btnSiguiente).isEnabled());
    }
}
