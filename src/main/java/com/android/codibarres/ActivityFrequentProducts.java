/*
 * Lists frequent products, filtered by typed description text and by a family picked from a
 * spinner, and lets the user open a product or go to the order in progress. The spinner is filled
 * once from the unfiltered list. Each change of spinner or text queries the database again and
 * swaps in a new list adapter. favoritos holds the list currently shown, so row clicks index into
 * it, while one quantity map instance is given to every adapter built. The finish button opens
 * ActivityExport on the order stored in the sNumPedido parameter.
 */
package com.android.codibarres;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.adapters.FrequentProductAdapter;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.ralvolin.gestionproductos.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ActivityFrequentProducts extends ActionBarActivity {

    private static final int REQ_CODE = 13198;
    DBAdapter dba;
    ListView listView;
    FrequentProductAdapter adapter;
    /**
     * Created once and passed to every FrequentProductAdapter, so all filtered views share one map
     * keyed by Product.
     */
    HashMap<Product, Double> quantity = new HashMap<>();
    /**
     * Replaced on every filter; list view positions index into its current value.
     */
    List<Product> favoritos;
    private EditText editTextDesc;
    private Spinner spinnerFamilias;
    ArrayList<String> familias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequent_products);

        listView = findViewById(R.id.list_view);
        editTextDesc = findViewById(R.id.editTextDesc);
        spinnerFamilias = findViewById(R.id.spinnerFamilia);

        if (enableBack) {
            enableBack();
        }

        nameOfActivity = getResources().getString(R.string.activityFrequent);
        int selNavIdx = positionOfActivity(nameOfActivity);
        actionBar.setSelectedNavigationItem(selNavIdx);
        actionBar.setTitle("");

        dba = new DBAdapter(getApplicationContext());
        dba.open();

        setupFilterView();
        filterProductosFrecuentes(null, null);
        setupButtons();
    }

    private void setupFilterView() {
        favoritos = dba.findFrequentProducts(null, null);
        // LinkedHashSet drops repeated families but keeps insertion order, placeholder first, e.g.
        // placeholder, A, B, A gives placeholder, A, B.
        Set<String> unique = new LinkedHashSet<>();
        unique.add(getString(R.string.selectValueFilter));
        for (int i = 0; i < favoritos.size(); i++) {
            unique.add(favoritos.get(i).familia);
        }
        familias = new ArrayList<>(unique);
        // Populate spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, familias);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);

        spinnerFamilias.setAdapter(dataAdapter);

        spinnerFamilias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder and means no family filter, passed as null.
                String familia = i > 0 ? familias.get(i) : null;
                filterProductosFrecuentes(editTextDesc.getText().toString(), familia);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        editTextDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Here the no-family case is passed as an empty string rather than null; the
                // current text and family are always sent together.
                String familia = spinnerFamilias.getSelectedItemPosition() > 0 ? spinnerFamilias.getSelectedItem().toString() : "";
                filterProductosFrecuentes(editTextDesc.getText().toString(), familia);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // favoritos is the same list the current adapter was built from, so the clicked
                // position matches the shown row.
                Product producto = favoritos.get(position);
                Intent iDetallePedido = new Intent(ActivityFrequentProducts.this, ActivityProductos.class);
                iDetallePedido.putExtra("sEAN", producto.ean);
                iDetallePedido.putExtra("enableBack", true);
                iDetallePedido.putExtra("fromFavorites", true);
                startActivityForResult(iDetallePedido, REQ_CODE);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private void filterProductosFrecuentes(String desc, String familia) {
        // A fresh adapter is built on each call, so onActivityResult always refreshes whichever
        // adapter is current.
        favoritos = dba.findFrequentProducts(desc, familia);
        adapter = new FrequentProductAdapter(this, favoritos, quantity, dba);
        listView.setAdapter(adapter);
    }

    private void setupButtons() {
        Button btnFinalizar = findViewById(R.id.btnFinalizar);
        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent okIntent = new Intent(ActivityFrequentProducts.this, ActivityExport.class);
                Date date = new Date();
                // Opens the order in progress with the current time as its date; this screen is
                // not finished and stays below it.
                String sPedido = dba.getParametro("sNumPedido");

                okIntent.putExtra("sNumPedido", sPedido);
                okIntent.putExtra("fecha", date.getTime());
                startActivity(okIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // Only a RESULT_OK reply from the product screen redraws the rows; other replies
                // leave the list as it is.
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
