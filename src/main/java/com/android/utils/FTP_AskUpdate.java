/*
 * Asks the user, at most once per device day, whether to start a pending data update, and stores
 * the answer in the parameter table. PreguntaActualizarDatos acts only when "sEstadoActualizacion"
 * is "preguntar", the value FTP_Check_AsyncTask writes when the server file is newer. A yes sets
 * the state to "actualizar" and a no clears it to an empty string. The day stamp
 * "sFechaUltimoCheck" is written before the dialog appears, so ignoring the dialog still
 * suppresses the question until the date changes.
 */
package com.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.codibarres_ddbb.DBAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FTP_AskUpdate {
    private Context ctx;
    private DBAdapter dba;

    public FTP_AskUpdate(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Returns true only when the dialog was shown, not when the user accepted. The method returns
     * before any button is pressed, and the listeners write the state later. Because it builds and
     * shows a dialog, it must run on the UI thread with a context that can host one.
     */
    public boolean PreguntaActualizarDatos(final DBAdapter dba) {
        // Si no hemos hecho un check hoy (fecha del movil) y hay una actualizacion pendiente ...
        // .. preguntar al usuario si desea descargarla
        boolean actualizaPlantillas = false;
        this.dba = dba;

        Date currentTime = new Date();
        // The day-only pattern makes every call on the same calendar day produce the same string,
        // so the comparison with "sFechaUltimoCheck" is per day. The fixed locale keeps the text
        // the same whatever the device language.
        SimpleDateFormat mPopulateDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "ES"));
        String fechaHoy = mPopulateDateFormat.format(currentTime);

        //  comprobar fecha ultimo check (si existe)
        if (!fechaHoy.equals(dba.getParametro("sFechaUltimoCheck")) && dba.getParametro("sEstadoActualizacion").equals("preguntar")) {
            // Stamped before the dialog so that a second call on the same day fails the date test
            // and does not open another dialog.
            dba.createParametro("sFechaUltimoCheck", fechaHoy);
            actualizaPlantillas = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setMessage("Se han detectado actualizaciones, ¿desea iniciar la descarga en segundo plano?")
                    .setTitle("Confirmación actualización");

            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(ctx, "La descarga e importación se realizará en segundo plano, puede seguir utilizando la aplicación.", Toast.LENGTH_LONG).show();
                    dba.createParametro("sEstadoActualizacion", "actualizar");

                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Clearing to "" restores the state that FTP_CheckFTP requires before it
                    // queries the server again, so a later day can raise the question anew.
                    dba.createParametro("sEstadoActualizacion", "");

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return  actualizaPlantillas;
    }

}
