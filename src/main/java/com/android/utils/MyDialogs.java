package com.android.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.android.services.Authentication;

public class MyDialogs {

    private final static String TAG = "MyDialogs";

    /**
     * Shows a dialog with one "Aceptar" button that only dismisses it. A resource of 0 or less
     * means no icon. The context must be able to host a dialog.
     */
    public static void showMessage(Context context, int resource, String message) {
        //  1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //  2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setTitle("Pedido Vía Móvil");

        //4. Set images
        if (resource > 0)
            builder.setIcon(resource);

        //5. Set buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        //  3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same dialog as showMessage, but pressing "Aceptar" ends the process with System.exit(0).
     */
    public static void showErrorMessageCloseApp(Context context, int resource, String message) {
        //  1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //  2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setTitle("Pedido Vía Móvil");

        //4. Set images
        if (resource > 0)
            builder.setIcon(resource);

        //5. Set buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                System.exit(0);
            }});

        //  3. Get the AlertDialog from create()
        AlertDialog dialog= builder.create();
        dialog.show();

        // show() does not block, so logout runs at once, before the user presses the button.
        Authentication.logout();


    }




}
