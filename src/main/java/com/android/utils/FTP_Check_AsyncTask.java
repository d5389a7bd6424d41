/*
 * On a background thread, compares the server's modification time for the transfer file with the
 * stored "dFechaUltimaImportacion". If the two differ, it sets "sEstadoActualizacion" to
 * "preguntar". Connection settings (host, user, password and folder) come from the parameter
 * table. The Boolean result is TRUE unless a pending update was flagged, but onPostExecute only
 * logs it. FTP_AskUpdate therefore learns of the update only through the stored state. Network and
 * FTP exceptions are logged and leave the state unchanged.
 */
package com.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.android.codibarres_ddbb.DBAdapter;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTP_Check_AsyncTask extends AsyncTask<Object, Integer, Boolean> {

    private String LOG_TAG  = "FTP_Check_AsyncTask";
    /**
     * Assigned as a side effect of the comparison in doInBackground, to the stored last-import
     * time.
     */
    String sFechaUltimaImportacion;
    DBAdapter dba;

    public FTP_Check_AsyncTask() {
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        System.out.println("Entered FTP transfer function");
        Boolean result = Boolean.TRUE;

        FTPClient con = new FTPClient();
        try {
            // args[1] must be a DBAdapter. A ClassCastException or ArrayIndexOutOfBoundsException
            // is not among the caught exceptions and ends the task.
            dba = (DBAdapter)args[1];
            System.out.println("Entered Data Upload loop!");
            // Conectar con FTP
            con.connect(dba.getParametro("sFtpHost"), FTP.DEFAULT_PORT);

            // Loguearse en el FTP
            con.login(dba.getParametro("sFtpUser"), dba.getParametro("sFtpPwd"));
            con.changeWorkingDirectory(dba.getParametro("sFtpImportFolder"));
            System.out.println("Entered Data Upload loop!");
            // getReplyCode refers to the most recent command, the change of directory. A connect
            // or login problem counts here only if it also makes that command fail.
            if (FTPReply.isPositiveCompletion(con.getReplyCode()))
            {
                System.out.println("Connected Success");
                // 250 is the FTP code for a completed file action, which a successful change of
                // directory returns. The contains test matches it anywhere in the reply text.
                if (con.getReplyString().contains("250"))
                {
                    // Detectar fecha de importacion en fichero TXT

                    // Get the filename
                    String filenameTxt = (String)args[0];
                    String importLast = null;
                    // Sends an MDTM request. The result is null when the server gives no positive
                    // reply, in which case nothing is flagged.
                    String lineResponse = con.getModificationTime(filenameTxt);
                    if (lineResponse != null) {
                        // Keeps the text after the first space. If there is no space, indexOf
                        // gives -1 and substring(0) keeps the whole string.
                        importLast = lineResponse.substring(lineResponse.indexOf(' ') + 1);

                        // Checked again on the worker thread so that a state set since the task
                        // started, such as "actualizar", is not overwritten.
                        if (dba.getParametro("sEstadoActualizacion").equals("")) {
                            // Si el TXT NO es posterior a la ultima importacion -> no hacer nada
                            if (importLast.equals(sFechaUltimaImportacion = dba.getParametro("dFechaUltimaImportacion"))) {
                                Log.d(LOG_TAG, "Fichero ya actualizado " + importLast);
                                dba.createParametro("sEstadoActualizacion", "");
                            } else {
                                Log.d(LOG_TAG, "Fichero PENDIENTE actualizar " + importLast);
                                // This is the value FTP_AskUpdate waits for before showing its
                                // dialog.
                                dba.createParametro("sEstadoActualizacion", "preguntar");

                                // Indicar que hay una actualizacion pendiente a confirmar por el usuario
                                result  = Boolean.FALSE;
                            }
                        }
                    }

                    con.logout();
                    con.disconnect();

                }
            }
            else
            {
                System.out.println("Connection Failed");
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
        } finally {
            try {
                // Runs on every path, including exceptions and after the earlier disconnect calls,
                // so the socket is closed whichever branch was taken.
                con.disconnect();
            } catch (IOException IO) {
                Log.e("Citizen Cam FTP", IO.getStackTrace().toString());
            }
        }

        // Also TRUE after a failed connection or an exception, so TRUE alone does not mean the
        // server was checked.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute() " + result);
    }
}
