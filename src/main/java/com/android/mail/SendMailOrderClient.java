/*
 * Sends an order file as an email attachment, with mail server settings read from the DBAdapter
 * parameter table. sendOrderMailClient and sendOrderMailUser only build the subject and switch to
 * the internet network, then both call sendOrderMailDefault, which runs sendOrderMail on a worker
 * thread and waits at most 15 seconds. Every failure, including a null file, a timeout or an
 * exception while sending, becomes a false return value.
 */
package com.android.mail;

import android.content.Context;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.utils.NetworkManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SendMailOrderClient {
	DBAdapter dba;
	Context context;

	public SendMailOrderClient(Context context) {
		dba = new DBAdapter(context);
		this.context = context;
	}

	public boolean sendOrderMailClient(File orderFile, String orderEmail) {
		if (orderFile == null) {
			return false;
		}
		String msg = "Pedido realizado - " + orderFile.getName();
		NetworkManager.getInstance().setNetworkWithInternet();

		return sendOrderMailDefault(msg, orderFile, orderEmail);
	}

	public boolean sendOrderMailUser(File orderEmlFile, String orderEmail) {
		if (orderEmlFile == null) {
			return false;
		}

		dba.open();
		// obtiene el asunto del parametro
		String msg = dba.getParametro("sEmailSubject") + " - " + orderEmlFile.getName() + " [PVM b66]";
		dba.close();
		NetworkManager.getInstance().setNetworkWithInternet();
		return sendOrderMailDefault(msg, orderEmlFile, orderEmail);
	}

    public boolean sendOrderMailDefault(final String msg, final File orderEmlFile, final String orderEmail) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Each call gets a new single-thread executor, so every send runs on its own thread
            // and calls share nothing.
            Future<Boolean> future = executor.submit(() -> sendOrderMail(msg, orderEmlFile, orderEmail));
            try {
                return future.get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                return false;
            } finally {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            return false;
        }
    }

	public boolean sendOrderMail(String msg, File orderEmlFile,
			String orderEmail) {
		dba.open();

		// A null address gives an empty recipient array; otherwise the string is split on commas
		// exactly as given.
		String[] toArr = orderEmail == null ? new String[0] : orderEmail
				.split(",");
		Mail m = new Mail("", "");
		m.setTo(toArr);
		m.setHost(dba.getParametro("sEmailHost"));
		m.setPassword(dba.getParametro("sEmailPwd"));
		m.setPort(dba.getParametro("sEmailPort"));
		m.setFrom(dba.getParametro("sEmailFrom"));
		m.setFromName(dba.getParametro("sEmailFromName"));
		dba.close();

		try {
			m.setSubject(msg);
			m.setBody(orderEmlFile.getName());
			m.addAttachment(orderEmlFile.getAbsolutePath());
			return m.send();
		} catch (Exception e) {
			return false;
		}
	}
}
