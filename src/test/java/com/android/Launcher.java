/*
 * Drives one app start from end to end and reports what appears, with no assertions. It seeds the
 * cloud data from the stubs file, marks the network online, and starts MainActivity through
 * StartTest.start with permissions granted. It then polls until the splash view is gone, prints
 * every visible text and any open dialog message, and renders the decor view to a PNG. It depends
 * on AppTest's writeCloud, online and idleFor and on StartTest's package-visible static helpers.
 */
package com.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.codibarres.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as its launcher icon does, with Robolectric as the device: MainActivity from the
 * manifest's application, the Firebase stand-ins on a copy of stubs/cloud-data.json, a validated
 * network, and the permissions the first start asks for granted. Prints what the screen shows
 * and saves it to target/screen.png. Run: mvn -q test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    @Test
    public void launch() throws Exception {
        // The cloud data must be in place before the activity starts, because the start flow reads
        // it at once.
        writeCloud(new String(Files.readAllBytes(Paths.get("stubs/cloud-data.json")), "UTF-8"));
        online();
        MainActivity activity = StartTest.start(true);
        // At most 20 rounds, each advancing the looper 100 ms and sleeping 50 ms of real time so
        // background threads can post back. If the splash never goes, the screen is printed as it
        // stands.
        for (int i = 0; i < 20 && !StartTest.splashGone(activity); i++) {
            idleFor(100);
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(screen);
        String dialog = StartTest.dialogMessage();
        if (dialog != null) {
            System.out.println("[dialog] " + dialog);
        }
        try {
            // createBitmap throws for a zero width or height, and native graphics can be missing;
            // both cases are caught so the printed text still stands.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getPath());
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("(no picture: " + e + ")");
        }
        // Runs whatever is still queued on the main looper before the test returns.
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Depth-first walk in view order. A view that is not VISIBLE cuts off its whole subtree, and
     * empty texts are skipped. Buttons and edit fields are printed under their own simple class
     * name because they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
