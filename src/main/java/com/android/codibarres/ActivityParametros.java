/*
 * Settings screen that loads stored parameters by key from DBAdapter into its fields, writes them
 * back under the same keys when saved, and tests a shared-folder connection. The stored
 * "sRolCliente" value controls two things: only the "cash" role is validated on save, and only
 * that role sees the order counter and shared-folder fields. The connection test runs on a worker
 * thread, and every dialog or toast it triggers is posted back to the UI thread through
 * runOnUiThread.
 */
package com.android.codibarres;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.views.listeners.SimpleListener;
import com.ralvolin.gestionproductos.R;

public class ActivityParametros extends ActionBarActivity {

	private EditText editClientCode;
	private EditText editCounterOrder;
	private SwitchCompat swMostrarImagenes;

	private EditText editUsername;
	private EditText editPass;
	private EditText editHost;
	private EditText editDomain;
	private EditText editFolder;

	private Button btnGrabar;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parametros);

		// Creamos la clase que conecta con la DDBB
		final DBAdapter dba = new DBAdapter(getApplicationContext());
		// A single adapter is opened here and captured by the save listener, which reads the role
		// from it and writes the parameters back.
		dba.open();
		nameOfActivity = getResources().getString(R.string.activityParametros);
		actionBar.setSelectedNavigationItem(positionOfActivity(getResources()
				.getString(R.string.activityParametros)));

		// Recuperamos los controles
		editClientCode = (EditText) findViewById(R.id.lParametros_etCodigoCliente);
		editCounterOrder = (EditText) findViewById(R.id.editCounterOrder);
		swMostrarImagenes = (SwitchCompat) findViewById(R.id.lParametros_MostrarImagenes);

		editHost = (EditText) findViewById(R.id.editHost);
		editUsername = (EditText) findViewById(R.id.editUsername);
		editPass = (EditText) findViewById(R.id.editPassword);
		editDomain = (EditText) findViewById(R.id.editDomain);
		editFolder = (EditText) findViewById(R.id.editFolder);


		// Asignamos datos
		editClientCode.setText(dba.getParametro("sCodigoCliente"));
		editCounterOrder.setText(dba.getParametro("order_counter"));
		// Boolean.parseBoolean returns false for anything other than "true" in any letter case, so
		// a missing value leaves the switch off.
		swMostrarImagenes.setChecked(Boolean.parseBoolean(dba
				.getParametro("bMostrarImagenes")));

		editHost.setText(dba.getParametro("shareFolderHost"));
		editUsername.setText(dba.getParametro("shareFolderUser"));
		editPass.setText(dba.getParametro("shareFolderPassword"));
		editDomain.setText(dba.getParametro("shareFolderDomain"));
		editFolder.setText(dba.getParametro("shareFolderName"));


		btnGrabar = (Button) findViewById(R.id.btnGrabar);
		btnGrabar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The role is read again from the database at save time, and roles other than
				// "cash" save without any validation.
				if (dba.getParametro("sRolCliente").equals("cash") && !isValid()) {
					return;
				}
				// Each value is written under the same key that onCreate read, so reopening the
				// screen shows what was saved.
				dba.createParametro("sCodigoCliente",
						editClientCode.getText().toString());

				dba.createParametro("order_counter",
						editCounterOrder.getText().toString());

				dba.createParametro("bMostrarImagenes",
						String.valueOf(swMostrarImagenes.isChecked()));

				dba.createParametro("shareFolderHost", editHost.getText().toString());
				// The credential, domain and folder values are trimmed before saving, while the
				// host is saved exactly as typed.
				dba.createParametro("shareFolderUser", editUsername.getText().toString().trim());
				dba.createParametro("shareFolderPassword", editPass.getText().toString().trim());
				dba.createParametro("shareFolderDomain", editDomain.getText().toString().trim());
				dba.createParametro("shareFolderName", editFolder.getText().toString().trim());

				Toast toast = Toast.makeText(getApplicationContext(),
						"Parametros Grabados", Toast.LENGTH_SHORT);
				toast.show();

				// The screen closes after saving, using the same fade transition as the back
				// button.
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		Button btnTestConnection = (Button) findViewById(R.id.btnTestConnection);
		btnTestConnection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The connection test runs off the UI thread, and the dialog and toasts are posted
				// back to it.
				new Thread(() -> {
					String host = editHost.getText().toString();
					String userName = editUsername.getText().toString().trim();
					String password = editPass.getText().toString().trim();
					String domain = editDomain.getText().toString().trim();
					String folder = editFolder.getText().toString().trim();

					showProgressDialog();

					// The test uses the values currently typed in the fields, not the saved ones,
					// so settings can be checked before they are saved.
					TransferShareFolder.testConnection(ActivityParametros.this, host, userName, password, domain, folder, new SimpleListener() {
						@Override
						public void onFinished() {
							// Both hiding the dialog and showing the toast go through
							// runOnUiThread, so they work whichever thread calls back.
							hideProgressDialog();
							runOnUiThread(() -> Toast.makeText(getApplicationContext(),
									"Conexion Exitosa", Toast.LENGTH_SHORT).show());
						}

						@Override
						public void onError(String e) {
							hideProgressDialog();
							runOnUiThread(() -> Toast.makeText(getApplicationContext(),
									e, Toast.LENGTH_SHORT).show());
						}
					});
				}).start();
			}
		});

		// Non-cash roles get a reduced form, with the counter, title, shared-folder fields and
		// test button all hidden.
		if (!dba.getParametro("sRolCliente").equals("cash")) {
			( (LinearLayout) findViewById(R.id.linearCounterOrder)).setVisibility(View.GONE);
			findViewById(R.id.txtTitleFormCash).setVisibility(View.GONE);

			LinearLayout linearHost = (LinearLayout) findViewById(R.id.linearHost);
			LinearLayout linearUsername = (LinearLayout) findViewById(R.id.linearUsername);
			LinearLayout linearPassword = (LinearLayout) findViewById(R.id.linearPassword);
			LinearLayout linearDomain = (LinearLayout) findViewById(R.id.linearDomain);
			LinearLayout linearFolder = (LinearLayout) findViewById(R.id.linearFolder);

			linearHost.setVisibility(View.GONE);
			linearUsername.setVisibility(View.GONE);
			linearPassword.setVisibility(View.GONE);
			linearDomain.setVisibility(View.GONE);
			linearFolder.setVisibility(View.GONE);

			btnTestConnection.setVisibility(View.GONE);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Because "\\d+" needs at least one digit, an empty counter already fails at the first check
	 * with the "incorrect" message; "12a" fails the same way. The domain is the only field that
	 * may be left empty.
	 */
	boolean isValid () {
		String numberPattern = "\\d+";
		if (!editCounterOrder.getText().toString().matches(numberPattern)) {
			Toast.makeText(getApplicationContext(),
					"El dato del campos Nº de contador de pedido es incorrecto", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (editCounterOrder.getText().toString().isEmpty() || editClientCode.getText().toString().isEmpty() || editHost.getText().toString().isEmpty() || editUsername.getText().toString().isEmpty() || editPass.getText().toString().isEmpty() || editFolder.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(),
					"Los campos no pueden estar vacios", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * The show call is posted to the UI thread, and each call replaces progressDialog with a new
	 * dialog.
	 */
	private void showProgressDialog() {
		runOnUiThread(() -> {
			progressDialog = ProgressDialog.show(ActivityParametros.this, "",
					getResources().getString(R.string.sProcesando), true);
			progressDialog.show();
		});
	}

	/**
	 * Posted after the matching show, so it dismisses the latest dialog; the null check covers a
	 * hide that runs before any dialog exists.
	 */
	private void hideProgressDialog() {
		runOnUiThread(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		});
	}
}
