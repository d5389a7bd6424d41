/*
 * Shows an update prompt for a newer app version and, once the user accepts, runs a download
 * through FTPProcess.launchUpdate and hands the resulting APK to the system installer. The
 * caller's InstallApkListener learns how things end. It gets onCancel when the app is already
 * updated, when the user cancels, when no file arrives, or after the error dialog closes. It gets
 * onInstall once the install intent is started. Download progress arrives through a
 * FileProgressListener whose callbacks update the progress bar and status text inside the inflated
 * dialog view.
 */
package com.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.model.VersionStatus;
import com.android.process.FTPProcess;
import com.android.views.listeners.FileProgressListener;
import com.android.views.listeners.InstallApkListener;
import com.ralvolin.gestionproductos.R;

import java.io.File;

public class Dialogs {


    public static void showForceUpdateDialog(final AppCompatActivity context, final VersionStatus versionStatus,
                                             final InstallApkListener onInstallListener) {

        // An up-to-date status skips the dialog entirely and reports onCancel right away, so
        // callers can treat it like a declined update.
        if (versionStatus.updateStatus == VersionStatus.UPDATED) {
            onInstallListener.onCancel();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.update_dialog,null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(context.getString(R.string.youAreNotUpdatedTitle));
        // The no-op listener only makes the builder create the button. The real handler is
        // attached after show(), which keeps the dialog open on click instead of the default
        // auto-dismiss.
        dialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        // Back presses and outside touches cannot close the dialog, so it closes only through its
        // buttons or the download callbacks.
        dialogBuilder.setCancelable(false);

        // For example, a newest version id of 2.1 turns the _VERSIONNAME_ placeholder into 2.1.
        String message = context.getString(R.string.youAreNotUpdatedMessage).
                replace("_VERSIONNAME_",versionStatus.newestValidVersion.id);
        // Mandatory updates append an extra notice and get no cancel button, leaving update as the
        // only way forward.
        if (versionStatus.updateStatus == VersionStatus.UPDATE_MANDATORY){
            message += "\n\n" + context.getString(R.string.updatedMandatory);
            dialogBuilder.setMessage(message);
        }else {
            dialogBuilder.setMessage(message);
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    onInstallListener.onCancel();
                }
            });
        }

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // getButton returns a button only once the dialog has been shown, so this override has to
        // come after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                final ProgressBar progressBar = dialogView.findViewById(R.id.progress);
                final TextView statusText = dialogView.findViewById(R.id.statusText);
                // The progress bar and status text start hidden in the layout's use here and are
                // fed by the progress callbacks below.
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                FTPProcess.launchUpdate(versionStatus.newestValidVersion, context.getApplicationContext(), new FileProgressListener() {
                    @Override
                    public void onProgressUpdate(final int progress) {

                        // Posts to the UI thread so the views are only touched there. For example,
                        // progress 42 makes the status show the updatePercent text with _PERCENT_
                        // replaced by 42.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                                statusText.setText(dialog.getContext().getString(R.string.updatePercent).
                                        replace("_PERCENT_",String.valueOf(progress)));
                            }
                        });
                    }

                    @Override
                    public void onFinished(File file) {
                      // The dialog closes whether or not a file arrived. A null file means there
                      // is nothing to install and is reported as onCancel.
                      dialog.dismiss();
                      if (file != null) {
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                              installApi24(file);
                          } else {
                              Uri mURI = Uri.fromFile(file);

                              Intent intent = new Intent(Intent.ACTION_VIEW);
                              intent.setDataAndType(mURI, "application/vnd.android.package-archive");
                              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                              context.startActivity(intent);
                              onInstallListener.onInstall();
                          }
                      }else {
                          onInstallListener.onCancel();
                      }
                    }

                    @Override
                    public void onError(final String error) {
                        // The progress dialog is dismissed first, then a separate error dialog is
                        // built on the UI thread. onCancel fires only when its OK button is
                        // tapped.
                        dialog.dismiss();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Error");
                                builder.setMessage(error);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        onInstallListener.onCancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }

                    private void installApi24(File file) {
                        // The authority must match a FileProvider declared in the app manifest, or
                        // getUriForFile throws IllegalArgumentException. The read-URI grant lets
                        // the installer open the content URI.
                        Uri mURI = FileProvider.getUriForFile(context, "com.ralvolin.gestionproductos.fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(mURI);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                        onInstallListener.onInstall();
                    }
                });
            }
        });
    }
}
