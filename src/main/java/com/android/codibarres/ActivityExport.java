/*
 * Shows one order, chosen by the sNumPedido and fecha extras, with a header above a list of the
 * order's products. The header holds the date, the line count and, for the cash role only, client
 * and counter details. onCreate opens the database and reads the extras, then fills the header and
 * the list; onResume refreshes the date and count from the same extras. Export hands the order to
 * ActivityEnviarPedido and closes this screen once that returns OK. Repeat copies the order's
 * lines into the order in progress and reopens this screen on it, and delete removes the order and
 * returns RESULT_OK to the caller.
 */
package com.android.codibarres;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.android.codibarres_ddbb.ProductOrder;
import com.android.codibarres_types.DetailePedidoAdapter;
import com.ralvolin.gestionproductos.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityExport extends ActionBarActivity {

    /**
     * Request code for opening a product from the list; a RESULT_OK reply only redraws the list
     * rows.
     */
    private static final int REQ_CODE = 13198;
    private String sNumPedido;
    private Button btnExportar;
    private Button btnEliminar;
    private Button btnRepetirPedido;
    private TextView tvEntradas2;
    private TextView tvFecha2;
    private Date dFechaPedido;
    /**
     * Request code for the send screen; a RESULT_OK reply closes this activity.
     */
    private static final int PEDIDO_ENVIADO_CODE = 2;
    DBAdapter dba;
    DetailePedidoAdapter adapter;
    /**
     * Backing list handed to the adapter; setupListProductos clears and refills this same instance
     * rather than replacing it.
     */
    private final List<Product> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        dba = new DBAdapter(getApplicationContext());
        dba.open();

        nameOfActivity = getResources().getString(R.string.activityExport);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        Bundle extras = getIntent().getExtras();
        Date fecha = new Date();
        if (extras != null) {
            sNumPedido = extras.getString("sNumPedido");
            // A missing fecha extra yields -1, one millisecond before the epoch.
            fecha.setTime(extras.getLong("fecha", -1));
            dFechaPedido = fecha;
        } else {
            finish();
        }

        btnExportar = findViewById(R.id.btnExportar);
        btnEliminar = findViewById(R.id.btnEliminar);
        btnRepetirPedido = findViewById(R.id.btnRepetirPedido);
        tvEntradas2 = findViewById(R.id.tvEntradas2);
        tvFecha2 = findViewById(R.id.tvFecha2);

        // A sent order can be repeated but not deleted, and an unsent one the reverse, so the two
        // buttons are never visible together; export stays visible in both cases.
        boolean enviado = dba.bPedidoEnviado(sNumPedido);

        btnEliminar.setVisibility(enviado ? View.GONE : View.VISIBLE);
        btnRepetirPedido.setVisibility(enviado ? View.VISIBLE : View.GONE);

        // Both read sNumPedido and dFechaPedido, so they must run after the extras are read above.
        loadDataHeader();
        setupListProductos();

        btnExportar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), ActivityEnviarPedido.class);
                intent.putExtra("sNumPedido", sNumPedido);
                intent.putExtra("fecha", dFechaPedido.getTime());
                // The request code routes the reply to onActivityResult, which finishes this
                // screen on RESULT_OK.
                startActivityForResult(intent, PEDIDO_ENVIADO_CODE);
            }
        });

        btnRepetirPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityExport.this);
                builder.setTitle(getResources().getString(R.string.app_name))
                        .setMessage("Aviso: Se reemplazarán, si existen, las cantidades de artículos existentes en el pedido en curso. ¿Desea continuar?");
                builder.setPositiveButton("Si", (dialog, which) -> {
                    // Each line of the shown order is looked up again as a ProductOrder to get its
                    // quantity, type and notes. addPedidoProducto takes no order number, and the
                    // dialog text says it replaces quantities already in the order in progress.
                    List<Product> pedido = dba.findPedidoProductos(sNumPedido);
                    for (Product producto : pedido) {
                        // Añadir productos al pedido en curso
                        ProductOrder tmpProductoPedido = dba.findProductoPedido(sNumPedido, producto.ean);
                        // Lines with no matching ProductOrder are skipped without notice.
                        if (tmpProductoPedido != null) {
                            dba.addPedidoProducto(tmpProductoPedido.getEan(), tmpProductoPedido.getCantidad(), tmpProductoPedido.getTipo(), tmpProductoPedido.getObservaciones());
                        }
                    }
                    Toast.makeText(getApplicationContext(), "Productos añadidos al pedido en curso", Toast.LENGTH_LONG).show();
                    // The order in progress comes from the sNumPedido parameter, not from this
                    // screen. A new ActivityExport opens on that order with the current time as
                    // its date, and this one finishes so only the new screen remains.
                    String num = dba.getParametro("sNumPedido");
                    Intent pedidoIntent = new Intent(ActivityExport.this, ActivityExport.class);
                    pedidoIntent.putExtra("sNumPedido", num);
                    Date fecha = new Date();
                    pedidoIntent.putExtra("fecha", fecha.getTime());
                    startActivity(pedidoIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                });
                builder.setNegativeButton("No", null);
                builder.create().show();
            }
        });

        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Eliminar el pedido de la Base de Datos
                int numLineas = dba.totalProductosPedido(sNumPedido);

                if (numLineas > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityExport.this);
                    builder.setMessage(getResources().getString(R.string.sBorrarPedido))
                            .setTitle(getResources().getString(R.string.app_name));
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dba.deletePedido(sNumPedido);
                            Toast.makeText(getApplicationContext(), R.string.msg_PedidoBorrado, Toast.LENGTH_LONG).show();
                            // activar la activity que estaba debajo y finalizar esta
                            setResultOkSoSecondActivityWontBeShown();
                            finish();
                            // Animación al finalizar activity
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Keeps the same fade used whenever this screen is opened or closed.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Extras are read again on every resume, so the shown date and line count reflect changes
        // made in screens opened from here, such as ActivityProductos. dFechaPedido must already
        // exist from onCreate, since setTime changes it in place.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sNumPedido = extras.getString("sNumPedido");
            dFechaPedido.setTime(extras.getLong("fecha", -1));
            SimpleDateFormat sdf = new SimpleDateFormat("E',' dd'-'MM'-'yyyy HH':'mm", new Locale("ES"));
            tvFecha2.setText(sdf.format(dFechaPedido));
            tvEntradas2.setText(String.valueOf(dba.totalProductosPedido(sNumPedido)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // Redraws rows from the list already held; the database is not queried again here.
                adapter.notifyDataSetChanged();
            }
        }

        if (requestCode == PEDIDO_ENVIADO_CODE && (resultCode == RESULT_OK)) {
            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * When this activity runs inside a parent activity the result is set on the parent instead of
     * on this one.
     */
    private void setResultOkSoSecondActivityWontBeShown() {
        Intent intent = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
    }

    private void loadDataHeader() {
        // Establecemos datos sobre el pedido en curso
        SimpleDateFormat sdf = new SimpleDateFormat("E',' dd'-'MM'-'yyyy HH':'mm", new Locale("ES"));
        tvFecha2.setText(sdf.format(dFechaPedido));
        tvEntradas2.setText(String.valueOf(dba.totalProductosPedido(sNumPedido)));

        String sRolCliente = dba.getParametro("sRolCliente");
        // Client and counter blocks belong to the cash role only; any other role, or none, hides
        // them.
        boolean isCompras = sRolCliente != null && sRolCliente.equals("cash");
        Cursor pedido = dba.findPedido(sNumPedido);

        // An order with no row leaves client, counter and notes unchanged, but the cursor is still
        // closed below.
        if (pedido.moveToFirst()) {
            // Datos del cliente
            if (isCompras) {
                // Cursor columns used here: 1 notes, 4 client code, 5 email, 6 name, 7 counter.
                String codigo = pedido.getString(4);
                String email = pedido.getString(5);
                String nombre = pedido.getString(6);
                TextView tvCode = findViewById(R.id.tvCodeClient);
                TextView tvName = findViewById(R.id.tvNameClient);
                TextView tvEmail = findViewById(R.id.tvEmailClient);
                tvCode.setText(codigo);
                tvName.setText(nombre);
                tvEmail.setText(email);
            }
            String counterStr = dba.getStringValue(pedido, 7, "");
            if (!counterStr.isEmpty()) {
                // Keeps the text after the last dash, e.g. "P-03-125" gives "125". With no dash
                // lastIndexOf returns -1, so the index is 0 and the whole string is kept.
                counterStr = counterStr.substring(counterStr.lastIndexOf("-") + 1);
            }
            String observaciones = pedido.getString(1);
            TextView tvCounter = findViewById(R.id.tvCounterPedido);
            tvCounter.setText(counterStr);
            TextView tvObservations = findViewById(R.id.tvObservations);
            tvObservations.setText(observaciones);
        }
        pedido.close();
        LinearLayout layoutCounter = findViewById(R.id.linearCounterPedido);
        layoutCounter.setVisibility(isCompras ? View.VISIBLE : View.GONE);
        LinearLayout layoutClient = findViewById(R.id.linearClient);
        layoutClient.setVisibility(isCompras ? View.VISIBLE : View.GONE);
    }

    private void setupListProductos() {

        list.clear();
        list.addAll(dba.findPedidoProductos(sNumPedido));

        ListView lvDetallePedido = findViewById(R.id.lista_PedidoDetalle);

        // The callback lets the adapter refresh the line count after it changes the order, by
        // counting the lines again in the database.
        adapter = new DetailePedidoAdapter(this, list, dba, sNumPedido, () -> {
            int total = dba.totalProductosPedido(sNumPedido);
            tvEntradas2.setText(String.valueOf(total));
        });
        lvDetallePedido.setAdapter(adapter);

        lvDetallePedido.setOnItemClickListener((parentView, view, position, id) -> {
            // Rows of a sent order cannot be opened; a tap on one does nothing.
            if (dba.bPedidoEnviado(sNumPedido)) return;
            if (position < 0) return;
            // The row id is passed as the adapter index; getEAN turns a missing item into an empty
            // string.
            String ean = getEAN((int) id);
            Intent iDetallePedido = new Intent(getApplicationContext(), ActivityProductos.class);
            iDetallePedido.putExtra("sEAN", ean);
            iDetallePedido.putExtra("enableBack", true);
            iDetallePedido.putExtra("fromFavorites", true);
            // REQ_CODE brings the reply back to onActivityResult, which redraws the list on
            // RESULT_OK.
            startActivityForResult(iDetallePedido, REQ_CODE);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
    }

    private String getEAN(int position) {
        Product tmpProduct = adapter.getItem(position);
        return tmpProduct == null ? "" : tmpProduct.ean;
    }


}
