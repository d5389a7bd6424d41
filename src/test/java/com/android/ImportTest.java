/*
 * Tests that local imports through ActivityImport show a progress dialog and a count, and that
 * unreadable or missing files are refused. It also tests that the synced catalogue skips bad lines
 * and zeroes bad numbers, and that favourites keep only one partner's codes. Files are written
 * directly into the app's main directory in ISO-8859-1 before each import.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.codibarres.ActivityImport;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.utils.Files;
import com.android.utils.SharedPreferenceUtils;
import com.android.views.listeners.FileProgressListener;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Import of a local file from the Importar screen, and the line rules of the synced files. */
public class ImportTest extends AppTest {

    private static void putFile(String name, String content) throws Exception {
        File file = new File(Files.getDirectoryMain(RuntimeEnvironment.getApplication()), name);
        // Written in ISO-8859-1, so accented names such as "Azúcar" take one byte per letter.
        java.nio.file.Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static ActivityImport importNamed(String name) {
        // setup() runs the activity up to resumed. The name is typed without its extension, such
        // as catalogo for catalogo.txt.
        ActivityImport activity = Robolectric.buildActivity(ActivityImport.class).setup().get();
        ((EditText) activity.findViewById(R.id.etImportNombre)).setText(name);
        activity.findViewById(R.id.btnStartProgress).performClick();
        return activity;
    }

    @Test
    public void localFileIsImportedWithProgressAndCount() throws Exception {
        DBAdapter dba = catalogue();
        putFile("catalogo.txt", "08430000000018^1^3001^Pan^10^U^PANADERIA^PAN^2^20\n123^x\n08430000000032^x^3003^Tarta\n08430000000025^1^3002^Bollos\n");
        importNamed("catalogo");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Read right after the click, the maximum already equals the file's 4 lines.
        assertEquals(4, progress.getMax());
        // The import runs off the main thread; the wait ends when the result AlertDialog replaces
        // the progress dialog as the latest one.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every line is counted, the malformed "123^x" included, so 4 lines give 4.
        assertEquals("4 registros importados", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        assertEquals(4, progress.getProgress());
        assertEquals(1, dba.findProducts("PANADERIA", "PAN", null, null).size());
        assertEquals(1, dba.findEAN("08430000000025").getCount());
        // A code that is not a number is stored as 0.
        Cursor tarta = dba.findEAN("08430000000032");
        tarta.moveToFirst();
        // Column 8 holds the second field, which is "x" here.
        assertEquals(0, tarta.getInt(8));
    }

    @Test
    public void missingFileAndFake() {
        DBAdapter dba = catalogue();
        // A "file" that cannot be read is refused like a missing one.
        new File(Files.getDirectoryMain(RuntimeEnvironment.getApplication()), "carpeta.txt").mkdir();
        importNamed("carpeta");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sNoExisteFichero), ShadowToast.getTextOfLatestToast());
        importNamed("noexiste");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sNoExisteFichero), ShadowToast.getTextOfLatestToast());
        // The refused imports left the catalogue untouched.
        assertEquals(1, dba.findEAN("08410000000012").getCount());
        // The name "Fake" leaves the product table empty, as the next check shows.
        importNamed("Fake");
        assertEquals(0, dba.findProducts(null, null, null, null).size());
    }

    @Test
    public void syncedCatalogueLineRulesAndProgress() throws Exception {
        DBAdapter dba = catalogue();
        StringBuilder lines = new StringBuilder();
        lines.append("08440000000017^3^4001^Sal^12^U^ALIMENTACION^CONDIMENTOS^4^50\n");
        // A 7-digit EAN is not stored, as a check below confirms.
        lines.append("1234567^1^4002^EAN corto\n");
        lines.append("ABCDEFGHIJKLM^1^4003^EAN no numérico\n");
        // The non-numeric "x" and "y" and the negative "-1" in numeric fields are all stored as 0.
        lines.append("08440000000024^2^4004^Azúcar^x^K^ALIMENTACION^DULCES^-1^y\n");
        // Only four fields are given; the missing ones are stored empty.
        lines.append("08440000000031^1^4005^Pimienta\n");
        lines.append("08440000000048^^4006^Comino\n");
        // 200 filler lines produce enough progress steps for the checks at the end.
        for (int i = 0; i < 200; i++) lines.append("12345678^1^9").append(i).append("^Relleno ").append(i).append('\n');
        putFile("traspaso.txt", lines.toString());
        List<Integer> steps = new ArrayList<>();
        boolean[] finished = {false};
        Files.importArticles(dba, RuntimeEnvironment.getApplication(), new FileProgressListener() {
            public void onProgressUpdate(int progress) { steps.add(progress); }
            public void onFinished(File file) { finished[0] = true; }
            public void onError(String error) { throw new AssertionError(error); }
        });

        assertTrue(finished[0]);
        // The synced import replaces the catalogue, so the old milk row is gone.
        assertEquals(0, dba.findEAN("08410000000012").getCount());
        assertEquals(0, dba.findEAN("1234567").getCount());
        Cursor sal = dba.findEAN("08440000000017");
        sal.moveToFirst();
        // Columns 3, 8 and 10 hold the fifth, second and tenth fields: 12, 3 and 50.
        assertEquals(12, sal.getInt(3));
        assertEquals(3, sal.getInt(8));
        assertEquals(50, sal.getInt(10));
        Cursor azucar = dba.findEAN("08440000000024");
        azucar.moveToFirst();
        assertEquals(0, azucar.getInt(3));
        assertEquals(0, azucar.getInt(9));
        assertEquals(0, azucar.getInt(10));
        Cursor pimienta = dba.findEAN("08440000000031");
        pimienta.moveToFirst();
        assertEquals("", pimienta.getString(4));
        // An empty stock field is stored as 0 and the import goes on.
        Cursor comino = dba.findEAN("08440000000048");
        comino.moveToFirst();
        assertEquals(0, comino.getInt(8));
        // Progress is reported only when it rises, in whole steps no higher than 100, and more
        // than 50 times over the 206 lines.
        for (int i = 1; i < steps.size(); i++) assertTrue(steps.get(i) > steps.get(i - 1));
        assertTrue(steps.size() > 50 && steps.get(steps.size() - 1) <= 100);
        // The synced file is deleted once it has been imported.
        assertFalse(new File(Files.getDirectoryMain(RuntimeEnvironment.getApplication()), "traspaso.txt").exists());
    }

    @Test
    public void favouritesKeepOnlyTheClientsPartnerCode() throws Exception {
        // Lines are client;code. "16;1002" belongs to another client, "linea mala" has no
        // separator, and extra fields after the code are ignored.
        putFile("productosfrecuentes.csv", "15;1001\n16;1002\nlinea mala\n15;1003;extra\n");
        Files.importFrequentArticles(RuntimeEnvironment.getApplication(), "15");
        assertEquals(List.of("1001", "1003"), SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getList("favoritos"));
        putFile("productosfrecuentes.csv", "15;1001\n");
        // With no client code the list is emptied, replacing the earlier favourites.
        Files.importFrequentArticles(RuntimeEnvironment.getApplication(), null);
        assertEquals(List.of(), SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getList("favoritos"));
    }
}
