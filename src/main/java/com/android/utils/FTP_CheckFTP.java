/*
 * Starts a background FTP query for a newer transfer file, but only when no update is pending and
 * no question was raised today. CheckUpdateAvailable first removes a stored APK through
 * Files.DeleteApk. It then passes the file name and the DBAdapter to an FTP_Check_AsyncTask, which
 * may set the state to "preguntar". The day stamp is written only by FTP_AskUpdate, so the date
 * test here skips only days on which a question was already asked.
 */
package com.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.codibarres_ddbb.DBAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FTP_CheckFTP {
    private Context ctx;
    private DBAdapter dba;
    private Boolean test = Boolean.FALSE;

    public FTP_CheckFTP(Context ctx) {
        this.ctx = ctx;
    }

    public void CheckUpdateAvailable(DBAdapter dba) {
        // Si no hay ninguna actualizacion en curso y no hemos hecho un check hoy (fecha del movil) ...
        // .. comprobar en el FTP si hay actualizaciones
        this.dba = dba;

        /* Comprobar si actualizar */
        Date currentTime = new Date();
        SimpleDateFormat mPopulateDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "ES"));
        String fechaHoy = mPopulateDateFormat.format(currentTime);

        // Both conditions must hold. An empty state means nothing is waiting for the user or being
        // downloaded, and the date differs from the day a question was last raised.
        if (dba.getParametro("sEstadoActualizacion").equals("") && !fechaHoy.equals(this.dba.getParametro("sFechaUltimoCheck"))) {
            Files.DeleteApk(this.ctx);

            // Without a connection nothing is recorded, so the next call tries again.
            if(NetworkManager.getInstance().hasInternetConnection()) {
                FTP_Check_AsyncTask ftpcheck = new FTP_Check_AsyncTask();
                String filenameTxt = "traspaso.txt";
                // The argument order matters: index 0 is the file name and index 1 is the
                // DBAdapter, matching the casts in doInBackground.
                ftpcheck.execute(filenameTxt, this.dba);
            } else {
                if (test) Toast.makeText(ctx, "Error conexion", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
