/*
 * Downloads an EAN list from an FTP server, replaces the stored EANs with it and shows progress in
 * a notification. Actualizar keeps the DBAdapter and starts DownloadFTP_and_Import when a
 * connection is available. The task connects with the stored host, user, password and folder, and
 * saves traspaso.txt into the main directory. ReadFile then opens and counts the file, BorraEans
 * clears the old EANs and ImportFile inserts each valid record. ReadFile must run before
 * ImportFile because it opens the shared lineScanner and sets countLines, which drives the
 * progress fraction. The outcome is written to sEstadoActualizacion.
 */
package com.android.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.android.codibarres_ddbb.DBAdapter;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Scanner;

public class FTP_Update extends AppCompatActivity {

    //region Declaracion Variables
    private Context ctx;
    private DBAdapter dba;
    private Scanner lineScanner;
    private int countLines;
    /**
     * When true, BorraEans and ImportFile only log instead of changing the database; nothing in
     * this class changes it.
     */
    private Boolean test = false;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * One notification id is used by every notify and the final cancel, so each update replaces
     * the same notification.
     */
    int id = 1;

    private String LOG_TAG = "FTP_CheckUpdates";
    //endregion

    public FTP_Update(Context contexto) {
        ctx = contexto;
    }

    //
    // Actualizar
    //
    public void Actualizar(DBAdapter dbAdapter) {
        // dba must be set here before the task starts, because the task and BorraEans both use
        // this field.
        dba = dbAdapter;
        if (NetworkManager.getInstance().hasInternetConnection()) {
            Log.d("DEB", "downloading file");
            // Clears the status before the download so the previous outcome does not remain while
            // the update runs; onPostExecute writes the new one.
            dba.createParametro("sEstadoActualizacion", "");
            // From API 11 on, the task is placed on the thread pool executor so it can run
            // alongside other AsyncTasks; older versions use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DownloadFTP_and_Import().executeOnExecutor(DownloadFTP_and_Import.THREAD_POOL_EXECUTOR, "traspaso.txt");
            } else {
                new DownloadFTP_and_Import().execute("traspaso.txt");
            }
        }
    }

    //
    // BorraEans
    //
    public void BorraEans() {
        Log.d("DEB", "> BorraEans");
        if (!test) {
            dba.deleteEANs();
        }
    }

    /**
     * Runs the download and import off the UI thread; argument 0 is the remote file name, also
     * used as the local file name, and progress values are fractions from 0 to 1.
     */
    private class DownloadFTP_and_Import extends AsyncTask<Object, Float, Boolean> {

        @Override
        protected void onPreExecute() {
            mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(ctx);
            mBuilder.setContentTitle(ctx.getResources().getString(com.androidnetworking.R.string.app_name))
                    .setContentText("Importación en curso")
                    .setSmallIcon(com.ralvolin.gestionproductos.R.drawable.ic_launcher);
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
        }

        @Override
        protected Boolean doInBackground(Object... strings) {
            Boolean result = false;

            // The builder is changed here on the worker thread; the new text appears at the next
            // notify, which onProgressUpdate issues.
            mBuilder.setContentText("Descarga en curso");

            System.out.println("Entered FTP transfer function");
            FTPClient ftpClient = new FTPClient();
            try {
                System.out.println("Entered Data Upload loop!");
                ftpClient.connect(dba.getParametro("sFtpHost"), FTP.DEFAULT_PORT);
                ftpClient.login(dba.getParametro("sFtpUser"), dba.getParametro("sFtpPwd"));
                ftpClient.changeWorkingDirectory(dba.getParametro("sFtpImportFolder"));

                System.out.println("Entered Data Upload loop!");

                // After connection attempt, you should check the reply code to verify
                // success.
                int reply = ftpClient.getReplyCode();

                if (FTPReply.isPositiveCompletion(reply)) {
                    System.out.println("Connected Success");
                } else {
                    System.out.println("Connection Failed");
                    ftpClient.disconnect();
                }

                String response = ftpClient.getReplyString();

                // Work goes on only when the reply contains 250, the FTP code for a completed file
                // action such as that directory change; otherwise nothing is downloaded and result
                // stays false.
                if (response.contains("250")) {
                    String filename = (String)strings[0];
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    Log.d(LOG_TAG, "Downloading " + filename);
                    ftpClient.enterLocalPassiveMode();
                    File directory = Files.getDirectoryMain(ctx);
                    File file = new File(directory, filename);
                    if (file.exists()) {
                        file.delete();
                    }
                    OutputStream outputStream = null;
                    // Shown as 50% once the connection is ready and the transfer begins.
                    publishProgress(0.5f);
                    try {
                        // The stream is closed in finally even if retrieveFile throws; result is
                        // true only when the transfer completed.
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        result  = ftpClient.retrieveFile(filename, outputStream);
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    mBuilder.setContentText("Preparación de fichero en curso");
                    // when the file can't be prepared, the download result is returned as is
                    if (result & ReadFile(filename)) {
                        mBuilder.setContentText("Importación en curso");
                        String fecha = ftpClient.getModificationTime(filename);
                        // The text after the first space of the modification-time reply is stored,
                        // dropping the leading reply code.
                        dba.createParametro("dFechaUltimaImportacion", fecha.substring(fecha.indexOf(' ') + 1));
                        // The old EANs are only deleted once the new file is downloaded and read.
                        BorraEans();
                        // ImportFile returns true whenever it finishes, so result stays true here
                        // unless an exception is thrown.
                        result = result & ImportFile();
                        if (result) {
                            publishProgress(1f);
                        }
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();
                }

            } catch (SocketException e) {
                Log.e("Citizen Cam FTP", e.getStackTrace().toString());
                System.out.println("Socket Exception!");
            } catch (UnknownHostException e) {
                Log.e("Citizen Cam FTP", e.getStackTrace().toString());
            } catch (IOException ex) {
                Log.e("Citizen Cam FTP", ex.getStackTrace().toString());
                System.out.println("IO Exception!");
            } finally {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    Log.e("Citizen Cam FTP", e.getStackTrace().toString());
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Turns the fraction into a percent, e.g. 0.25 becomes 25 and 1f becomes 100.
            int mProgress = Math.round(values[0] * 100);
            mBuilder.setProgress(100, mProgress, false);
            mNotifyManager.notify(id, mBuilder.build());
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean s) {
            mBuilder.setContentText("Importación finalizada con éxito");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            // The notification is cancelled right after the last update, for success and failure
            // alike.
            mNotifyManager.cancel(id);
            if (s) {
                dba.createParametro("sEstadoActualizacion", "actualizaOK");
            } else {
                dba.createParametro("sEstadoActualizacion", "actualizaERROR");
            }
            super.onPostExecute(s);
            Log.d(LOG_TAG, "onPostExecute()");
        }

        /**
         * Opens lineScanner in windows-1252 for ImportFile and counts lines in a separate pass
         * through a FileReader. lineScanner is left open on purpose, and ImportFile closes it.
         */
        private Boolean ReadFile(String filename) {
            Log.d("DEB", "> LeeFichero");
            File directory = Files.getDirectoryMain(ctx);
            StringBuilder text = new StringBuilder();
            File file = new File(directory, filename);
            if (file.exists()) {
                try {
                    lineScanner = new Scanner(file, "windows-1252");
                    Scanner lineCounter = new Scanner(new FileReader(file));
                    // An empty file leaves countLines at 0, but ImportFile then reads no line, so
                    // the division by it is never reached.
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
                Log.d("DEB", "*** length " + String.valueOf(text.length()));
            } else {
                return false;
            }
            return true;
        }

        private Boolean ImportFile() {
            Log.d("DEB", "> GrabaEANs");
            int registros = 0;
            // Each line is one record with fields separated by ^; fields beyond the end of a short
            // line become empty strings.
            while (lineScanner.hasNextLine()) {
                // usar "\\^" para separar campos (simbolo ^ es un token
                String[] regSplitted = lineScanner.nextLine().split("\\^");
                // asignacion variables de un registro
                String sEAN = regSplitted[0];
                // Lines with an invalid EAN are skipped but still counted toward progress.
                if (isValidEAN(sEAN)) {
                    // The isNumeric checks keep Integer.parseInt from failing; a non-numeric
                    // article code or quantity is stored as 0.
                    String sCodArticulo = (regSplitted.length > 1 && StringUtils.isNumeric(regSplitted[1])) ? regSplitted[1] : "0";
                    String sNomArticulo = (regSplitted.length > 2) ? regSplitted[2] : "";
                    String sNomEAN = (regSplitted.length > 3) ? regSplitted[3] : "";
                    String _aux = (regSplitted.length > 4) ? regSplitted[4] : "";
                    String sCantEAN = StringUtils.isNumeric(_aux) ? _aux : "0";
                    String sVarianteEAN = (regSplitted.length > 5) ? regSplitted[5] : "";
                    String sRefProveedor = (regSplitted.length > 6) ? regSplitted[6] : "";
                    String sProveedor = (regSplitted.length > 7) ? regSplitted[7] : "";


                    if (!test) {
                        Log.d("DEB", "Grabando EAN " + sEAN + " " + sNomEAN + " " + sCantEAN + " " + sVarianteEAN);
                        dba.createEAN(sEAN, sNomEAN, Integer.parseInt(sCantEAN), sVarianteEAN, sRefProveedor, sProveedor, sNomArticulo, Integer.parseInt(sCodArticulo), 0, 0);

                    } else {
                        Log.d("DEB", "Grabando EAN " + sEAN + " " + sNomEAN + " " + sCantEAN + " " + sVarianteEAN);
                    }
                } else {
                    Log.d("DEB", "EAN no valido" + sEAN);
                }

                // Counts every line read, valid or not, so progress reaches 1 at the end of the
                // file.
                registros++;
                // For example, after 250 of 1000 lines the fraction is 0.25, shown as 25%.
                publishProgress((float) registros / countLines);
            }
            lineScanner.close();
            Log.d("DEB", "Total registros grabados: " + registros);
            return true;
        }

        /**
         * Accepts only strings that pass StringUtils.isNumeric and are 8, 12, 13 or 14 characters
         * long, the EAN-8, UPC-A, EAN-13 and GTIN-14 lengths; "12345678" passes and "1234567"
         * fails.
         */
        private boolean isValidEAN(String ean) {
            if (!StringUtils.isNumeric(ean)) {
                return false;
            }
            switch (ean.length())
            {

                case 8:
                case 12:
                case 13:
                case 14:
                    return true;
                default:
                    return false;
            }
        }

    }
}
