/*
 * Imports barcode records from a caret-separated text file into the local database and starts
 * background downloads of the product files. On the import button, onClick calls LeeFichero, which
 * opens fileScanner on the named file and sets countLines; only then does it open the database,
 * show a progress dialog and start a worker thread. The worker parses each line, checks the
 * barcode, writes the record through dba.createEAN, and sends one progressHandler message per
 * line. It then closes the scanner and database and posts the summary alert through handler.
 * onCreate also shows the last download times kept in SharedPreferenceUtils.
 */
package com.android.codibarres;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.utils.Files;
import com.android.utils.SharedPreferenceUtils;
import com.android.utils.StringUtils;
import com.android.utils.sync_config_resources.WorkManagerHelper;
import com.ralvolin.gestionproductos.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

/**
 * Uses actionBar, nameOfActivity and positionOfActivity from ActionBarActivity to mark this screen
 * in the shared navigation.
 */
public class ActivityImport extends ActionBarActivity implements View.OnClickListener {

    /**
     * A new dialog is created for each import in onClick; progressHandler advances it and the
     * worker thread dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Opened by AbreBD and closed either by the worker thread when the import ends or straight
     * away in the "Fake" branch.
     */
    private DBAdapter dba;
    private EditText etImportNombre;
    /**
     * When true, the worker only logs each parsed record and skips createEAN; nothing in this
     * class sets it to true.
     */
    private Boolean test = false;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    int id = 1;
    private String LOG_TAG = "ActivityImport";
    /**
     * Request code passed to every requestPermissions call in isReadWriteStoragePermissionGranted.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        etImportNombre = (EditText) findViewById(R.id.etImportNombre);


        /* -- Inicio barra progresso --*/


        // recuperamos el boton y establecemos OnClickListener
        Button btnProgressBar = (Button) findViewById(R.id.btnStartProgress);
        btnProgressBar.setOnClickListener(this);

        // usado para notificaciones
        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Importación en curso")
                .setSmallIcon(R.drawable.ic_launcher);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("ES"));
        Calendar calendar = Calendar.getInstance();
        // The preference key is the downloaded file's name and the value is epoch milliseconds;
        // the default 0 means no download has been recorded, so the label keeps its layout text.
        long lastDateTraspasoMillis = SharedPreferenceUtils.getInstance(this).getLongValue("last_download_traspaso.txt", 0);

        // For example, a stored value of 0 skips this block, while any other value is shown
        // formatted as day/month/year hours:minutes.
        if (lastDateTraspasoMillis != 0) {
            calendar.setTimeInMillis(lastDateTraspasoMillis);
            String lastDate = sdf.format(calendar.getTime());
            TextView tvFechaProducts = (TextView) findViewById(R.id.tvFechaProducts);
            tvFechaProducts.setText(lastDate);
        }

        long lastDateFrecuentesMillis = SharedPreferenceUtils.getInstance(this).getLongValue("last_download_productosfrecuentes.csv", 0);

        if (lastDateFrecuentesMillis != 0) {
            calendar.setTimeInMillis(lastDateFrecuentesMillis);
            String lastDate = sdf.format(calendar.getTime());
            TextView tvFechaProductFrequent = (TextView) findViewById(R.id.tvFechaProductFrequent);
            tvFechaProductFrequent.setText(lastDate);
        }


        Button btnDownload = (Button) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permissions are missing, the check has already issued the request, so this
                // click does nothing and the user must tap again after granting.
                if (!isReadWriteStoragePermissionGranted(ActivityImport.this)) {
                    return;
                }
                Toast.makeText(getApplicationContext(), "Iniciando importación de ficheros en segundo plano", Toast.LENGTH_LONG).show();

                // The file download is queued through WorkManager rather than run here, so it can
                // finish after this screen closes.
                WorkManagerHelper.launchSyncArticlesWork(ActivityImport.this, true);
            }
        });


        /* -- fin barra progresso --*/

        sActivity = getResources().getString(R.string.activityImport);
        Log.d("DEB", sActivity);

        // Keeps the keyboard hidden and the screen awake, so a long import is not interrupted by
        // the display sleeping.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        nameOfActivity = sActivity;
        actionBar.setSelectedNavigationItem(positionOfActivity(sActivity));
    }

    /**
     * Each call replaces dba with a newly opened adapter, and the caller is responsible for
     * closing it.
     */
    public void AbreBD() {
        Log.d("DEB", "> AbreBD");
        dba = new DBAdapter(getApplicationContext());
        dba.open();
    }

    /**
     * dba must already be open, which means AbreBD has to run first.
     */
    public void BorraEans() {

        Log.d("DEB", "> BorraEans");
        dba.deleteEANs();

    }

    /**
     * Set by LeeFichero; onClick copies it into a local final variable before starting the worker.
     */
    private Scanner fileScanner;
    /**
     * Line count of the import file, used as the progress bar maximum and as the number shown in
     * the final alert.
     */
    private int countLines;
    private String sActivity;

    /**
     * Returns false when "<nombreFichero>.txt" is missing or cannot be read. Otherwise it leaves
     * fileScanner open at the start of the file for the import thread and sets countLines.
     */
    public Boolean LeeFichero(String nombreFichero) {
        Log.d("DEB", "> LeeFichero");

        StringBuilder text = new StringBuilder();

        // The ".txt" extension is appended to the typed name, so "productos" opens productos.txt
        // in the app's main directory.
        File file = new File(Files.getDirectoryMain(this), nombreFichero + ".txt");
        if (file.exists()) {
            try {
                // Records are decoded as windows-1252; a second, separate Scanner does the
                // counting so that fileScanner stays at the first line.
                fileScanner = new Scanner(file, "windows-1252");

                Scanner lineCounter = new Scanner(new FileReader(file));

                countLines = 0;
                while (lineCounter.hasNextLine()) {
                    countLines++;
                    lineCounter.nextLine();
                }
                lineCounter.close();

            } catch (IOException e) {
                Log.w("DEB", "error lectura file");
                return false;
            }
            Log.d("DEB", "*** length " + text.length());

            return true;

        } else {
            return false;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and the
     * worker can advance the dialog safely with one message per line.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.incrementProgressBy(1);
        }
    };
    /**
     * Created in onClick on the main thread before the worker starts; the worker uses it to show
     * the alert on that thread.
     */
    private Handler handler;
    private AlertDialog alert;

    @Override
    public void onClick(View v) {

        // The "Fake" branch below is reached only when no readable file with that name exists.
        if (LeeFichero(etImportNombre.getText().toString())) {

            AbreBD();
            // creo progress bar
            dialog = new ProgressDialog(this);
            dialog.setCancelable(true);
            dialog.setMessage(getResources().getString(R.string.sProcesando));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            dialog.setProgress(0);
            // With 250 lines the maximum is 250, and because every line sends one increment the
            // bar ends exactly full.
            dialog.setMax(countLines);

            dialog.show();

            // Each import thread keeps its own scanner, even if the import is started again.
            final Scanner scanner = fileScanner;
            Thread nt = new Thread(new Runnable() {
                public void run() {

                    int nLineas = 0;

                    Log.d("DEB", "> GrabaEANs");

                    // The worker reads from the local scanner, so a later LeeFichero call that
                    // replaces fileScanner does not affect a running import.
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();

                        // The caret has to be escaped because it is a regex anchor;
                        // "84123^7^A^Milk" splits into four fields, and any missing trailing field
                        // keeps its default below.
                        String[] sCamposRegistro = line.split("\\^");

                        String sEAN = sCamposRegistro[0];

                        // A line whose first field fails the check writes nothing, but it still
                        // counts toward the progress bar and toward nLineas.
                        if (isValidEAN(sEAN)) {

                            String sCodigo = "";
                            String sData1 = "";
                            String sDescripcion = "";
                            String sData4 = "";
                            String sData5 = "";
                            String sData3 = "";
                            String sData = "";
                            String sCounter = "";
                            String sOrder = "0";

                            if (sCamposRegistro.length > 1) {
                                sCodigo = sCamposRegistro[1];
                            }
                            if (!StringUtils.isNumeric(sCodigo)) {
                                sCodigo = "0";
                            }

                            if (sCamposRegistro.length > 2) {
                                sData1 = sCamposRegistro[2];
                            }

                            if (sCamposRegistro.length > 3) {
                                sDescripcion = sCamposRegistro[3];
                            }

                            if (sCamposRegistro.length > 4) {
                                sData4 = sCamposRegistro[4];
                            }
                            // Code, data4 and counter fall back to "0" when absent or not numeric,
                            // so parseInt gets a number. Order keeps its "0" default unless field 9
                            // is numeric.
                            if (!StringUtils.isNumeric(sData4)) {
                                sData4 = "0";
                            }

                            if (sCamposRegistro.length > 5) {
                                sData5 = sCamposRegistro[5];
                            }

                            if (sCamposRegistro.length > 6) {
                                sData3 = sCamposRegistro[6];
                            }

                            if (sCamposRegistro.length > 7) {
                                sData = sCamposRegistro[7];
                            }

                            if (sCamposRegistro.length > 8) {
                                sCounter = sCamposRegistro[8];
                            }
                            if (!StringUtils.isNumeric(sCounter)) {
                                sCounter = "0";
                            }

                            String sAux = "";
                            if (sCamposRegistro.length > 9) {
                                sAux = sCamposRegistro[9];
                            }
                            if (StringUtils.isNumeric(sAux)) {
                                sOrder = sAux;
                            }

                            if (!test) {
                                Log.d("DEB", "Grabando EAN " + sEAN + " " + sDescripcion + " " + sData4 + " " + sData5);
                                // Fields are passed in a different order than they appear in the
                                // file: index 3, 4, 5, 6, 7, 2, 1, 8, 9, with 4, 1, 8 and 9
                                // converted to int.
                                dba.createEAN(sEAN, sDescripcion, Integer.parseInt(sData4), sData5, sData3, sData, sData1,
                                        Integer.parseInt(sCodigo), Integer.parseInt(sCounter), Integer.parseInt(sOrder));
                            } else {
                                Log.d("DEB", "Grabando EAN " + sEAN + " " + sDescripcion + " " + sData4 + " " + sData5);
                            }

                        } else {
                            Log.d("DEB", "EAN no valido" + sEAN);
                        }

                        // Sent for every line, valid or not, so the total number of increments
                        // equals countLines.
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        nLineas++;
                    }

                    // The scanner and the database are closed only after the last line, and dba
                    // stays open for the whole loop.
                    scanner.close();
                    Log.d("DEB", "Total registros grabados: " + nLineas);
                    dialog.dismiss();

                    dba.close();

                    // Dialogs must be shown on the main thread, so the alert is posted through
                    // handler instead of being shown from the worker.
                    handler.post(new Runnable() {
                        public void run() {
                            alert.show();
                        }
                    });
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityImport.this);
            // The message reports countLines, the number of lines in the file, which includes any
            // lines that were rejected.
            builder.setMessage(String.valueOf(countLines) + " " + getResources().getString(R.string.sRegistrosImportados));
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert = builder.create();

            // handler and alert are both assigned before nt.start, because the worker reads them
            // when it finishes.
            handler = new Handler();
            nt.start();
        } else if (etImportNombre.getText().toString().equals("Fake")) {

            // Opens the database, runs BorraEans and closes it again, without inserting any
            // records.
            AbreBD();

            BorraEans();

            dba.close();

            Toast.makeText(getApplicationContext(), "se han importado datos de prueba", Toast.LENGTH_LONG).show();

        } else {
            // Shown when the file is missing or when opening it threw an IOException.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sNoExisteFichero), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts numeric strings of length 8, 12, 13 or 14, the EAN-8, UPC-A, EAN-13 and GTIN-14
     * lengths; "12345" fails on length and "12A45678" fails the numeric check.
     */
    private boolean isValidEAN(String ean) {
        if (!StringUtils.isNumeric(ean)) {
            return false;
        }

        int len = ean.length();
        switch (len) {
            case 8:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    /**
     * Requests permissions and returns false only when read storage, write storage and camera are
     * all denied; if any one of them is granted it returns true without making a request.
     */
    boolean isReadWriteStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // On Android 13 and later, notification permission is added to the same request
            // whenever it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Si no están autorizados, solicitar permiso al usuario
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_STORAGE);
            } else {
                // Si no están autorizados, solicitar permiso al usuario
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE);
            }
            return false;
        } else {
            // This branch also covers devices below API 23, where ContextCompat reports
            // install-time permissions.
            boolean hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            // Verificar si los permisos ya están otorgados
            if (!hasReadExternalStoragePermission && !hasWriteExternalStoragePermission && !hasCameraPermission) {
                // Solicitar permiso al usuario si no están otorgados
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE);
                return false;
            } else {
                return true;
            }
        }
    }

}
