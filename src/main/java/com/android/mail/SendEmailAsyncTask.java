/*
 * Sends one order e-mail in the background and then removes its attachment. The constructor copies
 * recipients, server, port, password and sender from stored parameters into a Mail object.
 * doInBackground builds the subject and body from its first argument, attaches the file named by
 * the second and sends. onPostExecute deletes that file only when the task reported success. The
 * attachment path is kept in a field because it is set on the worker thread and read back on the
 * UI thread.
 */
package com.android.mail;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.codibarres_ddbb.DBAdapter;

import java.io.File;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class SendEmailAsyncTask extends AsyncTask<String, Integer, Boolean> {

    Mail mail = new Mail("","");
    DBAdapter dba;
    String sFicheroAdjunto;

    public SendEmailAsyncTask(Context ctx) {
        dba = new DBAdapter(ctx);
        dba.open();
        String sTO = dba.getParametro("sEmail");
        // The sEmail parameter may hold several addresses separated by commas, and each piece
        // becomes a recipient: "a@x,b@y" gives two, and spaces next to the commas are not trimmed.
        String[] mails = sTO.split(",");
        mail.setTo(mails);
        mail.setHost(dba.getParametro("sEmailHost"));
        mail.setPassword(dba.getParametro("sEmailPwd"));
        mail.setPort(dba.getParametro("sEmailPort"));
        mail.setFrom(dba.getParametro("sEmailFrom"));
        mail.setFromName(dba.getParametro("sEmailFromName"));
        dba.close();
    }

    @Override
    protected void onPreExecute() {

        Log.d("SendEmailAsyncTask", "onPreExecute()");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        // Expects params[0] as the body text, also placed in the subject between the stored
        // subject and a fixed suffix, and params[1] as the attachment path; a call with fewer than
        // two arguments throws ArrayIndexOutOfBoundsException here.
        mail.setSubject(dba.getParametro("sEmailSubject") + " - " + params[0] + " [PVM b58]");
        mail.setBody(params[0]);

        sFicheroAdjunto = params[1];
        try {
            // If attaching fails the task returns false without trying to send, so onPostExecute
            // keeps the file.
            mail.addAttachment(sFicheroAdjunto);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            // A false from send() and every caught exception all leave result false;
            // authentication and other messaging failures are only logged.
            if (mail.send()) {
                Log.v(SendEmailAsyncTask.class.getName(), "Pedido ENVIADO");
                result = true;
            } else {
                Log.v(SendEmailAsyncTask.class.getName(), "ERROR sendEmail");
            }
        } catch(AuthenticationFailedException e) {
            Log.e(SendEmailAsyncTask.class.getName(), "Bad account details");
            e.printStackTrace();
        } catch(MessagingException e) {
            Log.e(SendEmailAsyncTask.class.getName(), mail.getTo() + "failed");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d("SendEmailAsyncTask", "onPostExecute()");
        File file = new File(sFicheroAdjunto);
        // The order file is kept when the mail was not sent.
        boolean deleted = result && file.delete();
        if (deleted) {Log.d("SendEmailAsyncTask", "fichero borrado " + sFicheroAdjunto);}
    }
}
