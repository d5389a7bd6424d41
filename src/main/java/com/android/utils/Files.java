/*
 * Turns import files from the app's external files folder into local data. The article import
 * empties the EAN table, then writes one row per caret-separated line of traspaso.txt and reports
 * whole-percent progress to a listener. The favourites import rebuilds a preference list from the
 * partner;ean lines of productosfrecuentes.csv. Each importer deletes its file only after reading
 * it to the end, so a failed run leaves the file in place for the next attempt.
 */
package com.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.views.listeners.FileProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

// Lectura del fichero traspaso.txt e importación de datos
public class Files {

    private final static String DIRECTORY_MAIN="pedidoViaMovil";
    private final static String FAVORITOS="favoritos";

    private final static String IMPORT_CHANNEL_ID ="importacion";
    private final static int IMPORT_NOTIF_ID= 1;

    /**
     * Creates the folder and its parents when they are missing. The mkdirs result is not checked,
     * so callers get the path either way.
     */
    public static File getDirectoryMain(final Context context) {
        File f= new File(context.getExternalFilesDir(null), DIRECTORY_MAIN);
        if (!f.exists()){
            f.mkdirs();
        }
        return f;
    }

    /**
     * matches() must cover the whole name, so pvm-2.apk is deleted while old-pvm-2.apk is kept. A
     * null listing, as for an unreadable folder, deletes nothing.
     */
    public static void DeleteApk(Context context){
        File f= getDirectoryMain(context);
        File[] arr = f.listFiles();
        if (arr != null) {
            for (File file : arr) {
                Pattern p= Pattern.compile("pvm-.*\\.apk");
                if (p.matcher(file.getName()).matches()){
                    System.out.println("borrando "+file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    private static void createNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "importacion";
            String description = "Canal de notificación de progreso";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(IMPORT_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * When traspaso.txt is missing there is no work and no listener call. Otherwise all EANs are
     * deleted first, so the file replaces the table rather than merging into it.
     */
    public static void importArticles(DBAdapter DB, Context context, FileProgressListener progressListener){

        File f= new File(getDirectoryMain(context), "traspaso.txt");

        BufferedReader br;

        if (f.exists()){
            long totalBytesRead = 0;
            try {
                DB.deleteEANs();
                long fileSize= f.length();
                FileInputStream fis= new FileInputStream(f);
                br= new BufferedReader(new InputStreamReader(fis, StandardCharsets.ISO_8859_1));

                String strLine= br.readLine();
                int lastProgress = -1;
                while (strLine != null)
                {
                    // The caret is escaped because split takes a regex. Split also drops trailing
                    // empty fields, so each optional field sits behind a length check and defaults
                    // to empty text.
                    String[] cadenas = strLine.split("\\^");

                    String ean=cadenas[0];
                    if (isValidEAN(ean)) {

                        String stock = cadenas.length > 1 ? cadenas[1] : "";
                        if (!StringUtils.isNumeric(stock))
                            stock = "0";
                        String code = cadenas.length > 2 ? cadenas[2] : "";
                        String name = cadenas.length > 3 ? cadenas[3] : "";
                        String price = cadenas.length > 4 ? cadenas[4] : "";
                        // Non-numeric stock, price, minquantity and vpack fall back to "0" so parseInt
                        // does not throw on them.
                        if (!StringUtils.isNumeric(price))
                            price = "0";
                        String category = cadenas.length > 5 ? cadenas[5] : "";
                        String brand = cadenas.length > 6 ? cadenas[6] : "";
                        String model = cadenas.length > 7 ? cadenas[7] : "";
                        String minquantity = cadenas.length > 8 ? cadenas[8] : "";
                        if (!StringUtils.isNumeric(minquantity))
                            minquantity = "0";
                        String vpack = cadenas.length > 9 ? cadenas[9] : "";

                        vpack = StringUtils.isNumeric(vpack) ? vpack : "0";

                        Log.d("DEB", "Grabando EAN " + ean + " " + name + " " + price + " " + category);
                        DB.createEAN(ean, name, Integer.parseInt(price), category, brand, model, code, Integer.parseInt(stock), Integer.parseInt(minquantity), Integer.parseInt(vpack));

                    } else
                        Log.d("DEB", "EAN no valido" + ean);

                    // readLine strips line terminators, and ISO-8859-1 uses one byte per
                    // character, so only the terminators go uncounted. For example, ten
                    // 9-character lines ending in newlines make a 100-byte file whose last update
                    // is 90.
                    totalBytesRead += strLine.length();

                    // 100L forces long arithmetic so big files cannot overflow int. fileSize is
                    // never zero here, because for an empty file the first readLine returns null.
                    int intProgress = (int) (100L * totalBytesRead / fileSize);

                    // Reports only when the whole percent changes.
                    if (intProgress != lastProgress) {
                        lastProgress = intProgress;
                        progressListener.onProgressUpdate(lastProgress);
                    }

                    strLine= br.readLine();
                }
                br.close();

                progressListener.onFinished(null);

                // Deleting after onFinished stops a re-import of the same data. After an
                // IOException the file stays, and the EAN table may already have been emptied.
                if (f.exists())
                    f.delete();

            } catch (IOException e) {
                progressListener.onError(e.getMessage());
            }
        }

    }


    /**
     * The favourites list is cleared before the first line is read. It therefore ends holding only
     * the EANs of lines whose first field equals partnerId, or nothing if no line matches.
     */
    public static void importFrequentArticles(Context context, String partnerId){
        File f= new File(getDirectoryMain(context), "productosfrecuentes.csv");

        BufferedReader br;

        if (f.exists()){
            try {
                FileInputStream fis= new FileInputStream(f);
                br= new BufferedReader(new InputStreamReader(fis));
                String strLine;

                SharedPreferenceUtils.getInstance(context).removeKey(FAVORITOS);

                strLine= br.readLine();
                while (strLine != null)
                {
                    String[] tokens= strLine.split(";");

                    // Lines with fewer than two fields are logged and skipped.
                    if (tokens.length>1) {
                        String partner = tokens[0];
                        String ean = tokens[1];

                        if (partner.equals(partnerId))
                            SharedPreferenceUtils.getInstance(context).addToList(FAVORITOS, ean);
                    } else
                        Log.d("DEB", "linea no válida" + strLine);

                    strLine= br.readLine();
                }
                br.close();

                if (f.exists())
                    f.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes digits-only text of length 8, 12, 13 or 14; for example, 12345 and a 13-character
     * code containing a letter both fail.
     */
    private static boolean isValidEAN(String ean){
        if (!StringUtils.isNumeric(ean))
            return false;

        switch (ean.length()){
            case 8:
            case 12:
            case 13:
            case 14:
                return true;

        }
        return false;
    }
}
