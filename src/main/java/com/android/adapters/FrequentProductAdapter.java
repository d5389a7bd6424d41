/*
 * Shows a grid of favourite products, each labelled with what the active order holds for that
 * product, with buttons to add or remove one unit. For each cell, getView checks the product's EAN
 * against the catalogue and, when the order has lines, reads that product's order line through
 * DBAdapter using the "sNumPedido" parameter. It builds the quantity label according to the line's
 * type. The click listeners read the same order line again, write the changed quantity to the
 * database and to the caller's map, then call notifyDataSetChanged so that visible cells are
 * rebuilt from the database.
 */
package com.android.adapters;

import static com.android.utils.UnidadLiteral.base;
import static com.android.utils.UnidadLiteral.caja;
import static com.android.utils.UnidadLiteral.kilo;
import static com.android.utils.UnidadLiteral.pale;
import static com.android.utils.UnidadLiteral.pieza;
import static com.android.utils.UnidadLiteral.unidad;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.android.codibarres_ddbb.ProductOrder;
import com.android.utils.ImageLoader;
import com.android.utils.StringUtils;
import com.ralvolin.gestionproductos.R;

import java.util.HashMap;
import java.util.List;

public class FrequentProductAdapter extends BaseAdapter {
    private DBAdapter dba;
    /**
     * The caller owns this map. The listeners put the new quantity here keyed by Product, but
     * getView never reads it, so what is shown depends only on the database.
     */
    private HashMap<Product, Double> quantity;
    private List<Product> favoritos;
    private final Context context;

    /**
     * Stores the caller's list, map and DBAdapter by reference, so later changes the caller makes
     * to the list show up on the next getCount or getView.
     */
    public FrequentProductAdapter(Context context, List<Product> favoritos, HashMap<Product, Double> quantity, DBAdapter dba) {
        super();
        this.context = context;
        this.favoritos = favoritos;
        this.quantity = quantity;
        this.dba = dba;
    }
    //region ADAPTER LOGIC


    @Override
    public int getCount() {
        return this.favoritos.size();
    }

    @Override
    public Product getItem(int position) {
        return this.favoritos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

//endregion

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View gridView;
        // A recycled view keeps the text, visibility and listeners of its previous product, so
        // everything below is set again on every call.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout
                    .item_frequent_product, parent, false);
        } else {
            gridView = convertView;
        }
        TextView productName = (TextView) gridView.findViewById(R.id.productName);
        TextView productQuantity = (TextView) gridView.findViewById(R.id.productQuantity);
        TextView productObservaciones = (TextView) gridView.findViewById(R.id.productObservations);
        TextView productTotals = (TextView) gridView.findViewById(R.id.productTotals);
        ImageView productPicture = (ImageView) gridView.findViewById(R.id.product_picture);

        final ImageView add = (ImageView) gridView.findViewById(R.id.productAdd);
        final ImageView remove = (ImageView) gridView.findViewById(R.id.productRemove);
        // The position is stored in the tag because the listeners look up the list entry through
        // the clicked view's tag when they update the quantity map.
        add.setTag(position);
        remove.setTag(position);
        // These defaults stand for a product with no order line: a zero quantity label and "0 U"
        // totals.
        double cantidad = 0;
        int totalcajas = 0;
        int totaluds = 0;
        String tipo = "U";
        String observaciones = "";
        String cadena = StringUtils.formatQuantity(cantidad) + " " + unidad.toPlural(cantidad);
        String totales = "0 U";

        final Product product = this.favoritos.get(position);
        // The cursor is only used to test whether the EAN is in the catalogue and, for type "U",
        // to read column 4. It is closed at 189 after every branch.
        Cursor curEAN = dba.findEAN(product.ean);
        boolean productoEnBBDD = (curEAN.getCount() > 0);


        // The order line is only looked up while the active order has at least one product;
        // otherwise the zero defaults stay.
        if (this.dba.totalProductosPedidoActivo() > 0) {
            final String numPedido = dba.getParametro("sNumPedido");
            ProductOrder productoOrdered = dba.findProductoPedido(numPedido, product.ean);
            if (productoOrdered != null) {
                tipo = productoOrdered.getTipo();
                cantidad = productoOrdered.getCantidad();
                totalcajas = productoOrdered.getTotalCajas();
                totaluds = productoOrdered.getTotalUds();
                // Types "P" and "L" show the box count and, for catalogue products, add the
                // quantity in pallet or base units; the totals always show units.
                if ("P".equals(tipo)) {
                    cadena = totalcajas + " " + caja.toPlural(totalcajas) + ((productoEnBBDD) ? " (" + StringUtils.formatQuantity(cantidad) + " " + pale.toPlural(cantidad) + ")" : "");
                    totales = totaluds + " U";
                } else if ("L".equals(tipo)) {
                    cadena = totalcajas + " " + caja.toPlural(totalcajas) + ((productoEnBBDD) ? " (" + StringUtils.formatQuantity(cantidad) + " " + base.toPlural(cantidad) + ")" : "");
                    totales = totaluds + " U";
                } else if ("C".equals(tipo)) {
                    // Integer division gives units per box, for example 24 units in 2 boxes gives
                    // 12 U/C, and 25 in 2 also gives 12. Zero boxes give 0 instead of dividing by
                    // zero.
                    final int upc = (totalcajas == 0) ? 0 : totaluds / totalcajas;
                    cadena = totalcajas + " " + caja.toPlural(totalcajas) + ((productoEnBBDD) ? " (" + upc + " U/C)" : "");
                    // Without a catalogue row the unit count is not shown, so the totals fall back
                    // to the box count, as in "2 C".
                    totales = (productoEnBBDD) ? (totaluds + " U") : (totalcajas + " C");
                } else if ("U".equals(tipo)) {
                    String unidadesPorCajaUnidad = "";
                    // Column 4 of the catalogue row decides the word: "K" labels the units as
                    // pieces, and anything else, or a missing row, labels them as units.
                    if (curEAN.moveToFirst()) {
                        unidadesPorCajaUnidad = dba.getStringValue(curEAN, 4, "");
                    }
                    cadena = (unidadesPorCajaUnidad.equals("K")) ? (totaluds + " " + pieza.toPlural(totaluds)) : (totaluds + " " + unidad.toPlural(totaluds));
                    totales = totaluds + " U";
                } else if ("K".equals(tipo)) {
                    cadena = StringUtils.formatQuantity(cantidad) + " " + kilo.toPlural(cantidad);
                    totales = StringUtils.formatQuantity(cantidad) + " kg";
                }
                observaciones = productoOrdered.getObservaciones();
            }
        }
        curEAN.close();

        ImageLoader.load(product, productPicture);
        // Products missing from the catalogue show their EAN in place of a description.
        productName.setText((productoEnBBDD) ? product.desc : product.ean);
        productQuantity.setText(cadena);
        productObservaciones.setVisibility(((observaciones.isEmpty()) ? View.GONE : View.VISIBLE));
        productObservaciones.setText(observaciones);
        productTotals.setText(totales);

        add.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                double cantidad = 0;
                String observaciones = "";
                String tipo = "U";

                // The quantity is read from the stored order line, not from the quantity map.
                // Column 3 holds the quantity, 4 the type and 5 the observations. A non-numeric
                // quantity makes parseDouble throw.
                Cursor cursor = dba.findProductosPedido(dba.getParametro("sNumPedido"), product.ean);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tipo = cursor.getString(4);
                    observaciones = cursor.getString(5);
                    cantidad = Double.parseDouble(cursor.getString(3));
                }
                cursor.close();
                // The stored quantity goes up by exactly one, so 1.5 becomes 2.5. A product with
                // no order line gets a new line of 1 with type "U".
                cantidad++;

                FrequentProductAdapter.this.quantity.put(favoritos.get((int) v.getTag()), cantidad);
                dba.addPedidoProducto(product.ean, cantidad, tipo, observaciones);

                // Rebuilding the cells makes getView read the updated order line, which refreshes
                // the label and totals.
                notifyDataSetChanged();
            }

        });

        remove.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                double cantidad = 0;
                String observaciones = "";
                String tipo = "U";

                // The line is read again at click time, so two quick taps each start from the
                // value the previous tap stored.
                Cursor cursor = dba.findProductosPedido(dba.getParametro("sNumPedido"), product.ean);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tipo = cursor.getString(4);
                    observaciones = cursor.getString(5);
                    cantidad = Double.parseDouble(cursor.getString(3));
                }
                cursor.close();
                // Keeps the quantity from going below zero when the product is not yet in the
                // order or its line holds less than one.
                if (cantidad > 0)
                    cantidad = Math.max(0, cantidad - 1);

                FrequentProductAdapter.this.quantity.put(favoritos.get((int) v.getTag()), cantidad);

                // When the quantity reaches zero the line is deleted instead of stored, for
                // example 0.5 drops to 0 and the line is removed, so no zero-quantity line is
                // kept.
                if (cantidad == 0) {
                    dba.deletePedidoEAN(dba.getParametro("sNumPedido"), product.ean);
                } else {
                    dba.addPedidoProducto(product.ean, cantidad, tipo, observaciones);
                }

                notifyDataSetChanged();
            }

        });

        return gridView;
    }

}
