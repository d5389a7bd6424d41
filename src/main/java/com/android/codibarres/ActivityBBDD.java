/*
 * Shows the stored orders under a header row and opens ActivityExport for the order tapped.
 * fillList turns the order cursor into AgrupacionProductos rows, reformatting the stored timestamp
 * and deriving status, client code and counter. The same list object is refilled on create and on
 * resume, and the adapter is then notified. When the client role parameter is "cash", the date
 * format, status label and visible columns change.
 */
package com.android.codibarres;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_types.AgrupacionProductos;
import com.android.codibarres_types.AgrupacionProductosAdapter;
import com.ralvolin.gestionproductos.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ActivityBBDD extends ActionBarActivity {

	/************************************
	 * Atributos
	 ************************************/
	private ListView listaAgrupaciones;
	/**
	 * Shared with the adapter; fillList clears and refills this same instance, so the adapter
	 * stays bound to it.
	 */
	private ArrayList<AgrupacionProductos> list = new ArrayList<AgrupacionProductos>();
	private AgrupacionProductosAdapter adapter;
	private DBAdapter dba;
	private boolean isClientCash;

	/************************************
	 * Métodos Constructores
	 ************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbdd);
		
		//Inicializar BBDD
		dba = new DBAdapter(getApplicationContext());
		dba.open();
			
		nameOfActivity = getResources().getString(R.string.activityBBDD);
		actionBar.setSelectedNavigationItem(positionOfActivity(getResources().getString(R.string.activityBBDD)));
		
		listaAgrupaciones = (ListView) findViewById(R.id.listaAgrupaciones);

		String  sRolCliente = dba.getParametro("sRolCliente");
		// True only when parameter sRolCliente equals "cash"; a missing parameter gives false.
		isClientCash = (sRolCliente!=null && sRolCliente.equals("cash"));

		// isClientCash must already be set, because fillList picks formats and labels from it.
		fillList();
		View headerView = getLayoutInflater().inflate(R.layout.agrupacion_productos_header, null);
		if(!isClientCash){
			headerView.findViewById(R.id.tvCodeClient).setVisibility(View.GONE);
			headerView.findViewById(R.id.tvCounterPedido).setVisibility(View.GONE);
		}
		adapter = new AgrupacionProductosAdapter(this, R.layout.agrupacion_productos, list, isClientCash);

		// The header becomes list position 0, so every data row is shifted down by one.
		listaAgrupaciones.addHeaderView(headerView);
		listaAgrupaciones.setAdapter(adapter);
		listaAgrupaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// La posición 0 es la cabecera
				if (position == 0) {
					return;
				}

				// Maps the list position back to the data index, e.g. position 3 gives list index
				// 2.
				AgrupacionProductos ap = list.get(position - 1);

				// The current time is sent when the order has no status or its shown date cannot
				// be parsed.
				Date d = new Date();
				if (!ap.getEstado().isEmpty()) {
					try {
						// Must match the output format in fillList so the displayed date string
						// parses back into the same instant.
						String format = isClientCash?"dd'-'MM'-'yyyy HH':'mm":"E',' dd'-'MM'-'yyyy HH':'mm";
						d = new SimpleDateFormat(format, new Locale("ES")).parse(ap.getFecha());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				Intent details = new Intent(ActivityBBDD.this, ActivityExport.class);
				details.putExtra("sNumPedido", ap.getID());
				details.putExtra("fecha", d.getTime());
				ActivityBBDD.this.startActivity(details);

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			
			}

		});
	}

	/************************************
	 * Otros Métodos
	 ************************************/
	@Override
	protected void onResume() {
		super.onResume();

		fillList();	
		// The list is refilled in place, so notifying the existing adapter is enough.
		adapter.notifyDataSetChanged();
	}

	/** Close the activity with a fade transition when pressing the back key. */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void fillList() {
		list.clear();

		Cursor groups = dba.getListadoPedidos();

		// The cursor starts before the first row: each pass advances first, and the loop stops
		// after the last row. The count check keeps an empty cursor out of the loop.
		if (groups.getCount() > 0) {
			Date d = new Date();
			SimpleDateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ES"));
			String format = isClientCash?"dd'-'MM'-'yyyy HH':'mm":"E',' dd'-'MM'-'yyyy HH':'mm";
			SimpleDateFormat outputDf = new SimpleDateFormat(format, new Locale("ES"));
			String sEstado = "";
			String sCodCliente = "";
			do {
				groups.moveToNext();
				
				// Column 1 is parsed as yyyy-MM-dd HH:mm:ss; if parsing fails, d keeps the
				// previous row's date, or the current time for the first row.
				String strDate = groups.getString(1);
				try {
					d = inputDf.parse(strDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// Column 2 equal to 1 shows "Cerrado" for cash clients and "Enviado" otherwise;
				// any other value leaves the status empty.
				if(groups.getInt(2) == 1){
					sEstado = isClientCash?"Cerrado":"Enviado";
				}else{
					sEstado = "";
				}
				
				//Obtener el cliente del pedido si el rol es cash
				if(isClientCash){
					// Column 3 holds the client code, with null shown as an empty string.
					sCodCliente = groups.getString(3) != null?groups.getString(3):"";
				}
				
				String idPedido = groups.getString(0);

				// Contador del pedido: parte tras el último guion
				String count = dba.getStringValue(groups, 5, "");
				// Keeps the text after the last hyphen, e.g. "A-12-7" gives "7"; with no hyphen,
				// lastIndexOf returns -1, so the whole string is kept.
				count = count.isEmpty()?"":count.substring( count.lastIndexOf("-") + 1);

				list.add(new AgrupacionProductos(idPedido, outputDf.format(d), sEstado, sCodCliente, count));
				
			} while (groups.isLast() == false);

		}
		groups.close();

	}	
	
}
