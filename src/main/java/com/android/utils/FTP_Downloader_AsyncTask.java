/*
 * Downloads the transfer file from the FTP server into the app's main directory. When the transfer
 * succeeds, it stores the server's modification time as "dFechaUltimaImportacion", the value
 * FTP_Check_AsyncTask compares against on later checks. doInBackground takes the file name in
 * args[0] and the DBAdapter in args[1], reads the connection settings from parameters, replaces
 * any local copy and streams the file in binary passive mode. Progress goes out in fixed steps
 * from 5 to 100, and onProgressUpdate only forwards them to the superclass. The result is the
 * outcome of retrieveFile, and stays FALSE on any caught exception.
 */
package com.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.codibarres_ddbb.DBAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTP_Downloader_AsyncTask extends AsyncTask<Object, Integer, Boolean> {

    private String LOG_TAG  = "FTP_Downloader_AsyncTask";
    /**
     * Used only to resolve the local directory for the downloaded file.
     */
    private Context mContext;
    /**
     * Holds the server time read before the download, so the stored date matches what the server
     * reported before the transfer began.
     */
    String sFechaUltimaImportacion;
    DBAdapter dba;

    public FTP_Downloader_AsyncTask(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        System.out.println("Entered FTP transfer function");
        Boolean result = Boolean.FALSE;

        FTPClient con = new FTPClient();
        try {
            dba = (DBAdapter)args[1];
            this.publishProgress(5);
            System.out.println("Entered Data Upload loop!");
            // Conectar con FTP
            con.connect(dba.getParametro("sFtpHost"), FTP.DEFAULT_PORT);

            // Loguearse en el FTP
            con.login(dba.getParametro("sFtpUser"), dba.getParametro("sFtpPwd"));
            con.changeWorkingDirectory(dba.getParametro("sFtpImportFolder"));
            System.out.println("Entered Data Upload loop!");

            this.publishProgress(10);
            if (FTPReply.isPositiveCompletion(con.getReplyCode())) {
                System.out.println("Connected Success");
            } else {
                System.out.println("Connection Failed");
                con.disconnect();
            }

            this.publishProgress(15);
            // The download proceeds only when the last reply text contains 250, which a successful
            // change of directory returns.
            if (con.getReplyString().contains("250")) {
                //      Descargar el fichero desde FTP
                //
                // Get the filename
                String filenameTxt = (String)args[0];

                // Detectar fecha de importacion en fichero TXT

                String stringResponse = con.getModificationTime(filenameTxt);
                // Null when the file is not on the server; the download below then fails.
                String importLast = stringResponse == null ? "" : stringResponse.substring(stringResponse.indexOf(' ') + 1);

                this.publishProgress(20);
                // The comparison only decides the log message. The download runs whether or not
                // the dates match.
                if (importLast.equals(dba.getParametro("dFechaUltimaImportacion")))
                {
                    Log.d(LOG_TAG, "Fichero ya actualizado " + importLast);
                }
                else
                {
                    Log.d(LOG_TAG, "Fichero PENDIENTE actualizar " + importLast);
                }
                sFechaUltimaImportacion = importLast;

                this.publishProgress(25);
                // Set file type to be downloaded
                con.setFileType(FTP.BINARY_FILE_TYPE);
                // Read file and save locally
                Log.d(LOG_TAG, "Downloading " + importLast);
                // Passive mode makes the client open the data connection, and it is set before
                // retrieveFile, which needs that connection.
                con.enterLocalPassiveMode();

                // Any earlier copy is removed before writing. After a failed transfer the file
                // holds only the bytes that arrived.
                File file = new File(Files.getDirectoryMain(mContext), filenameTxt);
                if (file.exists())
                    file.delete();

                this.publishProgress(30);
                OutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(file));

                    // Download the file into the output stream
                    result = con.retrieveFile(filenameTxt, output);
                } finally {
                    // Closing in finally flushes the buffer on every path, so the file is complete
                    // on disk before the date is recorded below.
                    if (output != null) {
                        output.close();
                    }
                }

                this.publishProgress(75);
                // The date is saved only on success. After a failed download the old date remains,
                // and the next check still sees the file as newer.
                if (result) {
                    // Guardar la fecha del fichero importado
                    dba.createParametro("dFechaUltimaImportacion", sFechaUltimaImportacion);
                    System.out.println("Success");
                }

                // Cerrar la conexion
                con.logout();
                con.disconnect();
            }
        } catch (SocketException SE) {
            Log.e("Citizen Cam FTP", SE.getStackTrace().toString());
            System.out.println("Socket Exception!");
        }catch(UnknownHostException UH){
            Log.e("Citizen Cam FTP", UH.getStackTrace().toString());
        } catch (IOException IO) {
            Log.e("Citizen Cam FTP", IO.getStackTrace().toString());
            System.out.println("IO Exception!");
        }

        // Published even after a failure or exception, so reaching 100 does not mean the download
        // succeeded.
        this.publishProgress(100);
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... percentage) {
        super.onProgressUpdate(percentage);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute()");
    }
}
