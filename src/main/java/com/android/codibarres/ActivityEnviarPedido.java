/*
 * Shows a saved order's date and product count, and lets the user send it, reprint it as a PDF or
 * resend it by mail, with the behaviour chosen by the "sRolCliente" parameter. In "cash" mode the
 * screen also carries client code, name and email, and sending builds a PDF that is copied to a
 * shared folder and mailed to the client, plus a text file mailed to the address from parameter
 * "sEmail". In the other mode only the text file is mailed. Each button validates the form, asks
 * for confirmation, then runs its process method on a new thread; those methods read the DBAdapter
 * opened in onCreate and the form fields, and report back through runOnUiThread helpers for toasts
 * and a progress dialog. After a send the order is recorded through sendPedido (in normal mode
 * only if the mail went out) and the app returns to MainActivity with the task cleared.
 */
package com.android.codibarres;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.external_storage.ExternalStorage;
import com.android.mail.SendMailOrderClient;
import com.ralvolin.gestionproductos.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityEnviarPedido extends ActionBarActivity {

	/**
	 * Opened in onCreate and then used both on the UI thread and by the worker threads started
	 * from the buttons.
	 */
	private DBAdapter dba;
	/**
	 * Order key taken from the "sNumPedido" extra; every database and export call in this class is
	 * keyed by it.
	 */
	private String sNumPedido;
	private EditText editClientCode;
	private EditText editClientName;
	private EditText editEmail;
	/**
	 * Built from the "fecha" extra as epoch milliseconds; shown in tvFecha2 and passed to every
	 * export and to sendPedido.
	 */
	private Date dFechaPedido;
	private TextView tvEntradas2;
	private TextView tvFecha2;
	private TextView tvCounterPedido;
	private EditText etObservaciones;
	/**
	 * Set in onCreate when parameter "sRolCliente" equals "cash"; it picks the load mode, the
	 * validation rules and which send path runs.
	 */
	private boolean isUserCash = false;
	/**
	 * Replaced in onCreate by the "sEmail" parameter; it is the recipient of the text-file order
	 * mail.
	 */
	private String serverEmailClient = "pedidos@mail.example";
	/**
	 * Created and dismissed only on the UI thread, through showProgressDialog and
	 * hideProgressDialog.
	 */
	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enviar_pedido);

		nameOfActivity=getResources().getString(R.string.activityEnviarPedido);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		enableBack();
		
		// The adapter is opened before anything else because the order count, the parameters and
		// the load modes below all query it.
		dba = new DBAdapter(getApplicationContext());
		dba.open();
        Bundle extras = getIntent().getExtras();
        Date myDate=new Date();
        
        if (extras != null) {
        	sNumPedido=extras.getString("sNumPedido");
        	// A missing "fecha" key yields -1 milliseconds as the date.
        	myDate.setTime(extras.getLong("fecha",-1));
        	dFechaPedido=myDate;
        }else{
        	finish();
        }

		tvEntradas2 = (TextView) findViewById(R.id.tvEntradas2);
		tvCounterPedido = (TextView) findViewById(R.id.tvCounterPedido);
		tvFecha2 = (TextView) findViewById(R.id.tvFecha2);
		etObservaciones=(EditText) findViewById(R.id.lExportPedido_etObservaciones);
		editClientCode = findViewById(R.id.editClientCode);
		editClientName = findViewById(R.id.editClientCName);
		editEmail = findViewById(R.id.editEmail);
		
		// Spanish locale, giving the abbreviated weekday, a comma, then dd-MM-yyyy HH:mm.
		SimpleDateFormat sdf = new SimpleDateFormat("E',' dd'-'MM'-'yyyy HH':'mm",new Locale("ES"));
		
		tvFecha2.setText(sdf.format(dFechaPedido));
		tvEntradas2.setText(String.valueOf(dba.totalProductosPedido(sNumPedido)));

		// Back.
		LinearLayout linearBtnBack = findViewById(R.id.linearBtnBack);
		linearBtnBack.setOnClickListener(v -> finish());

		// Enviar Pedido
		Button btnEvniarPedido = findViewById(R.id.btnEvniarPedido);
		btnEvniarPedido.setOnClickListener(v -> {
			if (!isValid()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("¿Estas seguro que deseas enviar el pedido?")
					.setTitle(getResources().getString(com.androidnetworking.R.string.app_name));
			builder.setPositiveButton("Si", (dialog, id) -> {
				// Database, file and mail work runs on a new thread so the UI thread is not
				// blocked; the process methods post their feedback back with runOnUiThread.
				Thread task = new Thread(() -> {
					if (isUserCash) processOrderCashUser();
					else processOrderNormalUser();
				});
				task.start();
			});
			builder.setNegativeButton("No", null);
			AlertDialog dialog = builder.create();
			dialog.show();

		});

		// Reimprimir.
		Button btnTransferPdf = findViewById(R.id.btnTransferPdf);
		btnTransferPdf.setOnClickListener(v -> {
			if (!isValid()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("¿Reimprimir el pedido?")
					.setTitle(getResources().getString(com.androidnetworking.R.string.app_name));
			builder.setPositiveButton("Si", (dialog, id) -> {
				Thread th = new Thread(this::resentTransferPdf);
				th.start();
			});
			builder.setNegativeButton("No", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		});

		// Reenviar cliente.
		Button btnForwardClient = findViewById(R.id.btnForwardClient);
		btnForwardClient.setOnClickListener(v -> {
			if (!isValid()) return;
			// This action needs a client email, while isValid accepts an empty one.
			if (editEmail.getText().toString().isEmpty()){
				Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("¿Reenviar email al cliente?")
					.setTitle(getResources().getString(com.androidnetworking.R.string.app_name));
			builder.setPositiveButton("Si", (dialog, id) -> {
				Thread th = new Thread(this::resentOrderMailClient);
				th.start();
			});
			builder.setNegativeButton("No", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		});

		// Reenviar pedido
		Button btnForwardText = findViewById(R.id.btnForwardText);
		btnForwardText.setOnClickListener(v -> {
			if (!isValid()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("¿Reenviar el pedido a facturación?")
					.setTitle(getResources().getString(com.androidnetworking.R.string.app_name));
			builder.setPositiveButton("Si", (dialog, id) -> {
				Thread th = new Thread(this::resentOrderMailUser);
				th.start();
			});
			builder.setNegativeButton("No", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		});

		// The parameters are read after the listeners are attached; that order works because the
		// listeners only fire on a user tap, once onCreate has finished and isUserCash is set.
		serverEmailClient = dba.getParametro("sEmail");

		String roleClient = dba.getParametro("sRolCliente");
		if (roleClient!=null && roleClient.equals("cash")){
			this.isUserCash = true;
		}

		if (this.isUserCash){
			loadModeUserCash();
			// When the saved order has no client code, focus goes to that field, which isValid
			// requires in cash mode.
			if (editClientCode.getText().toString().isEmpty()){
				editClientCode.requestFocus();
			}
		}else{
			loadModeNormalUser();
		}



	}//onCreate

	/**
	 * Fills the client form from the order row, using column 1 for observations, 2 for status, 4
	 * for client code, 5 for email, 6 for name and 7 for the order code. Status 1 hides the send
	 * section so only the resend actions remain; any other status hides the resend section
	 * instead.
	 */
	private void loadModeUserCash(){
		Cursor c = dba.findPedido(sNumPedido);
		if (c.moveToFirst()) {

			String observaciones=c.getString(1);
			String clientCode = c.getString(4);
			String clienteEmail = c.getString(5);
			String clientName = c.getString(6);

			etObservaciones.setText(observaciones);
			editClientCode.setText(clientCode);
			editClientName.setText(clientName);
			editEmail.setText(clienteEmail);

			int statusPedido = c.getInt(2);

			LinearLayout linearSendOrder = findViewById(R.id.linearSendOrder);
			LinearLayout linearResendOrder = findViewById(R.id.linearResendOrder);

			if (statusPedido==1){
				linearSendOrder.setVisibility(View.GONE);
			}else{
				linearResendOrder.setVisibility(View.GONE);
			}

			String codigoPedido = dba.getStringValue(c, 7, "");
			String counter = "";
			if (!codigoPedido.isEmpty()) {
				// The counter shown is the text after the last dash: "ABC-12-0007" gives "0007";
				// with no dash, lastIndexOf returns -1 and the whole code is shown.
				counter = codigoPedido.substring(codigoPedido.lastIndexOf("-") + 1);
			}
			tvCounterPedido.setText(counter);
		}
		// The cursor is closed whether or not a row was found.
		c.close();

	}

	/**
	 * Restores only the observations, then hides the client fields, the counter and the resend
	 * section, leaving just the send section.
	 */
	private void loadModeNormalUser(){
		Cursor c = dba.findPedido(sNumPedido);
		if (c.moveToFirst()){
			String observaciones=c.getString(1);
			etObservaciones.setText(observaciones);
		}
		c.close();
		LinearLayout linearClientName = findViewById(R.id.linearClientName);
		LinearLayout linearClientCode = findViewById(R.id.linearClientCode);
		LinearLayout linearEmail =  findViewById(R.id.linearEmail);
		LinearLayout lienarCounterPedido = findViewById(R.id.lienarCounterPedido);
		LinearLayout linearResendOrder = findViewById(R.id.linearResendOrder);
		linearClientCode.setVisibility(View.GONE);
		linearClientName.setVisibility(View.GONE);
		linearEmail.setVisibility(View.GONE);
		lienarCounterPedido.setVisibility(View.GONE);
		linearResendOrder.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Runs on a worker thread. It returns without feedback when the order has no products or
	 * storage is not writable, before any dialog appears. The client code comes from the
	 * "sCodigoCliente" parameter, not from the form.
	 */
	private void processOrderNormalUser(){
		if (dba.totalProductosPedido(sNumPedido)==0) return;
		if (!ExternalStorage.havePermissionStorageWritable()) return;
		showProgressDialog();
		ManagerOrderFileExport managerOrderFileExport = new ManagerOrderFileExport(this);
		SendMailOrderClient sendMailOrderClient = new SendMailOrderClient(this);
		String clientCode = dba.getParametro("sCodigoCliente");
		String observations = etObservaciones.getText().toString();
		String emailServer = this.serverEmailClient;
		File file = managerOrderFileExport.createFileInvoiceTxt(sNumPedido, clientCode, dFechaPedido, observations);
		boolean isSend = sendMailOrderClient.sendOrderMailUser(file, emailServer);
		// On a failed mail the dialog closes and the user stays here, and the order is not
		// recorded as sent.
		if (!isSend){
			showToast(R.string.errorEnvioPedido);
			hideProgressDialog();
			return;
		}
		observations=etObservaciones.getText().toString();
		// Normal users have no order code or client data, so empty strings are stored; the text
		// file is deleted only after a successful send.
		dba.sendPedido(sNumPedido, dFechaPedido, observations, "", "", "", "");
		showToast(R.string.msg_PedidoEnviado);
		if (file.exists()) file.delete();
		hideProgressDialog();
		goToMainUi();
	}

	/**
	 * Runs on a worker thread. The order code is created before the PDF because the PDF includes
	 * it. Failures of the shared-folder copy or the client mail only raise toasts; the text mail
	 * to the server follows either way.
	 */
	private void processOrderCashUser(){
		if (dba.totalProductosPedido(sNumPedido)==0) return;
		if (!ExternalStorage.havePermissionStorageWritable()) return;
		showProgressDialog();

		ManagerOrderFileExport managerOrderFileExport = new ManagerOrderFileExport(this);
		SendMailOrderClient sendMailOrderClient = new SendMailOrderClient(this);

		String observations = etObservaciones.getText().toString();
		String emailServer = this.serverEmailClient;

		// Datos cliente
		String userCode = dba.getParametro("sCodigoCliente");
		String clientCode = editClientCode.getText().toString();
		String clientName = editClientName.getText().toString();
		String clientEmail = editEmail.getText().toString();

		String counter = dba.getCounterPedido();
		// The code is built from the user code in "sCodigoCliente", the order date and the current
		// counter from getCounterPedido.
		String codigoPedido = dba.createCodPedidoIfNotExist(sNumPedido, userCode, dFechaPedido, counter);

		File iPdf = managerOrderFileExport.createFileInvoicePDF(sNumPedido, codigoPedido, clientCode, clientName, dFechaPedido, observations);
		if (iPdf != null){
			boolean isTransfer = TransferShareFolder.transferFile(getApplicationContext(), iPdf);
			if (!isTransfer){
				showToast(R.string.errorTransferFolderShare);
			}

			// An empty client email counts as a failed client mail; the short-circuit skips the
			// send attempt in that case.
			if (clientEmail.isEmpty() || !sendMailOrderClient.sendOrderMailClient(iPdf, clientEmail)){
				showToast(R.string.errorSendMailClient);
			}
		}else{
			// With no PDF both the shared-folder and the client-mail steps are reported as failed.
			showToast(R.string.errorTransferFolderShare);
			showToast(R.string.errorSendMailClient);
		}

		// Unlike normal mode, the text file carries the client code typed in the form.
		File file = managerOrderFileExport.createFileInvoiceTxt(sNumPedido, clientCode, dFechaPedido, observations);
		boolean isSend = sendMailOrderClient.sendOrderMailUser(file, emailServer);

		if (!isSend){
			showToast(R.string.errorEnvioPedido);
		}

		// The order is recorded even when the server mail failed, and the screen still returns to
		// MainActivity; only the success toast depends on isSend.
		dba.sendPedido(sNumPedido, dFechaPedido, observations, codigoPedido, clientCode, clientName, clientEmail);
		if (isSend) showToast(R.string.msg_PedidoEnviado);
		// Errors while deleting the temporary files are ignored so the dialog is still dismissed.
		try {
			if (file != null && file.exists()) file.delete();
			if (iPdf != null && iPdf.exists()) iPdf.delete();
		} catch (Exception e) {
		}
		hideProgressDialog();
		goToMainUi();
	}


	/**
	 * Regenerates the PDF and copies it to the shared folder without sending any mail, then
	 * records the order with the form's client data. The user stays on this screen, and the
	 * success toast appears only when the copy succeeded.
	 */
	private void resentTransferPdf(){
		if (dba.totalProductosPedido(sNumPedido)==0) return;
		if (!ExternalStorage.havePermissionStorageWritable()) return;
		showProgressDialog();
		ManagerOrderFileExport managerOrderFileExport = new ManagerOrderFileExport(this);
		String observations = etObservaciones.getText().toString();

		// Datos cliente
		String userCode = dba.getParametro("sCodigoCliente");
		String clientCode = editClientCode.getText().toString();
		String clientName = editClientName.getText().toString();
		String clientEmail = editEmail.getText().toString();

		String counter = dba.getCounterPedido();
		String codigoPedido = dba.createCodPedidoIfNotExist(sNumPedido, userCode, dFechaPedido, counter);

		File iPdf = managerOrderFileExport.createFileInvoicePDF(sNumPedido, codigoPedido, clientCode, clientName, dFechaPedido, observations);
		boolean isTransfer = false;
		if (iPdf != null){
			isTransfer = TransferShareFolder.transferFile(getApplicationContext(), iPdf);
			if (!isTransfer){
				showToast(R.string.errorTransferFolderShare);
			}
		}else{
			showToast(R.string.errorTransferFolderShare);
		}
		dba.sendPedido(sNumPedido, dFechaPedido, observations, codigoPedido, clientCode, clientName, clientEmail);
		try {
			if (iPdf != null && iPdf.exists()) iPdf.delete();
		} catch (Exception e) {
		}
		hideProgressDialog();
		if (isTransfer) showToast(R.string.msg_PedidoEnviado);

	}

	/**
	 * Resends only the text file to the server address, records the order with the current form
	 * data, and stays on this screen with a success or error toast.
	 */
	private void resentOrderMailUser(){
		if (dba.totalProductosPedido(sNumPedido)==0) return;
		if (!ExternalStorage.havePermissionStorageWritable()) return;
		showProgressDialog();
		ManagerOrderFileExport managerOrderFileExport = new ManagerOrderFileExport(this);
		SendMailOrderClient sendMailOrderClient = new SendMailOrderClient(this);
		String observations = etObservaciones.getText().toString();
		String emailServer = this.serverEmailClient;

		// Datos cliente
		String userCode = dba.getParametro("sCodigoCliente");
		String clientCode = editClientCode.getText().toString();
		String clientName = editClientName.getText().toString();
		String clientEmail = editEmail.getText().toString();

		String counter = dba.getCounterPedido();
		String codigoPedido = dba.createCodPedidoIfNotExist(sNumPedido, userCode, dFechaPedido, counter);

		File file = managerOrderFileExport.createFileInvoiceTxt(sNumPedido, clientCode, dFechaPedido, observations);
		boolean isSend = sendMailOrderClient.sendOrderMailUser(file, emailServer);
		dba.sendPedido(sNumPedido, dFechaPedido, observations, codigoPedido, clientCode, clientName, clientEmail);
		try {
			if (file != null && file.exists()) file.delete();
		} catch (Exception e) {
		}
		hideProgressDialog();
		if (isSend) showToast(R.string.msg_PedidoEnviado);
		else showToast(R.string.errorEnvioPedido);

	}

	/**
	 * Rebuilds the PDF and mails it to the client email from the form; an empty email leaves
	 * isSend false, so the error toast appears. The order is recorded with the form data either
	 * way.
	 */
	private void resentOrderMailClient(){
		if (dba.totalProductosPedido(sNumPedido)==0) return;
		if (!ExternalStorage.havePermissionStorageWritable()) return;
		showProgressDialog();
		ManagerOrderFileExport managerOrderFileExport = new ManagerOrderFileExport(this);
		SendMailOrderClient sendMailOrderClient = new SendMailOrderClient(this);
		String observations = etObservaciones.getText().toString();

		// Datos cliente
		String userCode = dba.getParametro("sCodigoCliente");
		String clientCode = editClientCode.getText().toString();
		String clientName = editClientName.getText().toString();
		String clientEmail = editEmail.getText().toString();

		String counter = dba.getCounterPedido();
		String codigoPedido = dba.createCodPedidoIfNotExist(sNumPedido, userCode, dFechaPedido, counter);

		File iPdf = managerOrderFileExport.createFileInvoicePDF(sNumPedido, codigoPedido, clientCode, clientName, dFechaPedido, observations);

		boolean isSend = false;

		if (!clientEmail.isEmpty()){
			isSend = sendMailOrderClient.sendOrderMailClient(iPdf, clientEmail);
		}

		dba.sendPedido(sNumPedido, dFechaPedido, observations, codigoPedido, clientCode, clientName, clientEmail);
		try {
			if (iPdf != null && iPdf.exists()) iPdf.delete();
		} catch (Exception e) {
		}
		hideProgressDialog();
		if (isSend) showToast(R.string.msg_PedidoEnviado);
		else showToast(R.string.errorSendMailClient);

	}

	/**
	 * Called from the worker threads; the one-second pause holds the worker before MainActivity is
	 * started.
	 */
	private void goToMainUi(){
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {

		}

		Intent myIntent = new Intent(ActivityEnviarPedido.this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK replaces the existing task, so Back from MainActivity
		// does not return to this screen.
		myIntent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ActivityEnviarPedido.this.startActivity(myIntent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void showToast(int message){
		// Posting to the UI thread lets the worker threads call this directly.
		runOnUiThread(() -> Toast.makeText(ActivityEnviarPedido.this, message,  Toast.LENGTH_LONG).show());
	}

	private void showProgressDialog(){
		runOnUiThread(() -> {
			// Indeterminate dialog with the "sProcesando" text; it cannot be dismissed by the
			// user.
			progressDialog = ProgressDialog.show(
					ActivityEnviarPedido.this, "", getResources().getString(R.string.sProcesando), true);
			progressDialog.show();
		});
	}

	private void hideProgressDialog(){
		runOnUiThread(() -> {
			// Null only if no dialog was ever created; since both helpers post to the UI thread in
			// call order, a show posted earlier runs before this dismiss.
			if (progressDialog != null){
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Only cash users are checked, in order: client code, then client name, then email format when
	 * an email is given. The first failure shows a toast and returns false; non-cash users always
	 * pass.
	 */
	private boolean isValid(){
		if (isUserCash && editClientCode.getText().toString().isEmpty()){
			Toast.makeText(this, "El código cliente esta vacio", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (isUserCash && editClientName.getText().toString().isEmpty()){
			Toast.makeText(this, "El nombre de cliente esta vacio", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (isUserCash && !editEmail.getText().toString().isEmpty()){
			if (!isEmailValid(editEmail.getText().toString())){
				Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires both an "@" and a dot anywhere: "a@b" fails, while "a.b@c" passes.
	 */
	private boolean isEmailValid(String email) {
		return email.contains("@") && email.contains(".");
	}
}
