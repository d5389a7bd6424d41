/*
 * Lists the products of one order (sNumPedido) and lets the user change them in place. For each
 * row, getView loads the photo, looks up the EAN in the product table and the order line in the
 * order table, and formats the quantity and total text by the line's type code. The add and remove
 * buttons change the stored quantity by one through DBAdapter. Reaching zero, or pressing delete,
 * goes through removeProduct, which asks for confirmation before deleting the line and dropping
 * the item from the list.
 */
package com.android.codibarres_types;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.android.codibarres_ddbb.ProductOrder;
import com.android.utils.ImageLoader;
import com.android.utils.StringUtils;
import com.android.utils.UnidadLiteral;
import com.ralvolin.gestionproductos.R;

import java.util.List;

public class DetailePedidoAdapter extends ArrayAdapter<Product> {

    Context context;
    DBAdapter dba;
    String sNumPedido;
    List<Product> data;
    DetallePedidoAdapterListener listener;

    public DetailePedidoAdapter(Context context,
                                List<Product> data,
                                DBAdapter dba,
                                String sNumPedido,
                                DetallePedidoAdapterListener listener) {
        super(context, R.layout.detalle_pedido_item, data);
        this.context = context;
        this.data = data;
        this.dba = dba;
        this.sNumPedido = sNumPedido;
        this.listener =  listener;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.detalle_pedido_item, parent, false);
        }

        // A new holder is built on every call and never stored as the tag, so the views are looked
        // up again each time a row is bound.
        AgrupacionHolder lHolder = new AgrupacionHolder();
        lHolder.productPhoto = (ImageView) row.findViewById(R.id.product_picture);
        lHolder.sDescripcion = (TextView) row.findViewById(R.id.productName);
        lHolder.sCantidad = (TextView) row.findViewById(R.id.productQuantity);
        lHolder.sTotal = (TextView) row.findViewById(R.id.productTotals);
        lHolder.sObs = (TextView) row.findViewById(R.id.productObservations);
        lHolder.productAdd = (ImageView) row.findViewById(R.id.productAdd);
        lHolder.productRemove = (ImageView) row.findViewById(R.id.productRemove);
        lHolder.productDelete = (ImageView) row.findViewById(R.id.productDelete);

        final Product product = data.get(position);
        if( product != null )
        {
            ImageLoader.load(product, lHolder.productPhoto);
        }


        // Once the order is sent, the add, remove and delete buttons are hidden, so a sent order
        // can't be edited from this list.
        if( dba.bPedidoEnviado( sNumPedido)){
            lHolder.productAdd.setVisibility(View.GONE);
            lHolder.productRemove.setVisibility(View.GONE);
            lHolder.productDelete .setVisibility(View.GONE);
        }

        // This cursor stays open until after the type switch, because the "U" case reads column 4
        // from it.
        Cursor item = dba.findEAN(product.ean);
        // productoEnBBDD is true only when the EAN is found in the product table. It controls the
        // extra detail in parentheses and whether the description or the bare EAN is shown.
        boolean productoEnBBDD = item.getCount() > 0;


        ProductOrder pedido = dba.findProductoPedido(sNumPedido, product.ean);
        // These defaults are shown when the order has no line for this EAN: no observations and
        // zero units.
        String observaciones = "";
        String totales = "0 U";
        String cantidades = "0 unidades";
        if (pedido != null) {
            String tipo = pedido.getTipo();
            double cantidad = pedido.getCantidad();
            int totalCajas = pedido.getTotalCajas();
            int totalUds = pedido.getTotalUds();
            // For types P and L, the text shows the box count, followed only for a known product
            // by the formatted quantity with the pallet (P) or base (L) literal; the total is
            // given in units.
            if ("P".equals(tipo)) {
                cantidades = totalCajas +" "+ UnidadLiteral.caja.toPlural( totalCajas)+ (productoEnBBDD ? " ("+ StringUtils.formatQuantity(cantidad) +" "+ UnidadLiteral.pale.toPlural(cantidad)+")" : "");
                totales = totalUds +" U";
            } else if ("L".equals(tipo)) {
                cantidades = totalCajas +" "+ UnidadLiteral.caja.toPlural(totalCajas) + (productoEnBBDD ? " ("+ StringUtils.formatQuantity(cantidad) +" "+ UnidadLiteral.base.toPlural(cantidad)+")" : "");
                totales = totalUds +" U";
            } else if ("C".equals(tipo)) {
                // Units per box uses integer division and guards against zero boxes: 25 units in 2
                // boxes gives 12, and 0 boxes gives 0.
                int uniCaja = totalCajas == 0 ? 0 : totalUds / totalCajas;
                cantidades = totalCajas +" "+ UnidadLiteral.caja.toPlural(totalCajas) + (productoEnBBDD ? " ("+ uniCaja +" U/C)" : "");
                // A product missing from the product table shows its total as the box count
                // instead, e.g. 3 boxes gives "3 C".
                totales = productoEnBBDD ? totalUds +" U" : totalCajas +" C";
            } else if ("U".equals(tipo)) {
                // Column 4 of the product row chooses the literal: "K" uses the piece word, while
                // anything else, or an empty cursor, uses the unit word.
                String tipoArticulo = item.moveToFirst() ? dba.getStringValue(item, 4, "") : "";
                cantidades =  tipoArticulo.equals("K") ?
                        totalUds + " "+UnidadLiteral.pieza.toPlural(totalUds):
                        totalUds + " "+UnidadLiteral.unidad.toPlural(totalUds);
                totales = totalUds +" U";
            } else if ("K".equals(tipo)) {
                // Type K shows the decimal quantity in kilos in both texts; any other type code
                // keeps the defaults but still takes the observations.
                cantidades = StringUtils.formatQuantity(cantidad) + " "+UnidadLiteral.kilo.toPlural(cantidad);
                totales = StringUtils.formatQuantity(cantidad) +" kg";
            }
            observaciones = pedido.getObservaciones();
        }
        item.close();


        String descProd = productoEnBBDD ? product.desc : product.ean;
        lHolder.sDescripcion.setText(descProd);

        // The observations view is hidden when the text is empty rather than shown blank.
        lHolder.sObs.setVisibility( observaciones.isEmpty() ? View.GONE : View.VISIBLE);
        lHolder.sObs.setText(observaciones);
        lHolder.sTotal.setText(totales);
        lHolder.sCantidad.setText(cantidades);

        // Listeners are reassigned on every bind, so a recycled row acts on its current product
        // and position, not on the one it first showed.
        lHolder.productDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeProduct(position, product.ean);
            }
        });

        lHolder.productAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored line is read back, with column 3 holding the quantity as text, column
                // 4 the type and column 5 the observations. With no line, the count starts at 0
                // with type "U", so the first press stores 1.
                Cursor c = dba.findProductosPedido( sNumPedido, product.ean);
                double cantidad;
                String tipo, observaciones;
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    tipo = c.getString(4);
                    observaciones = c.getString(5);
                    cantidad = Double.parseDouble(c.getString(3));
                } else {
                    cantidad = 0;
                    tipo = "U";
                    observaciones = "";
                }
                c.close();
                // Adds one to the stored quantity whatever the type, so 1.5 becomes 2.5.
                ++cantidad;
                dba.addPedidoProducto( product.ean, cantidad, tipo, observaciones );
                notifyDataSetChanged();
            }
        });

        lHolder.productRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the add button, this handler takes the order number from the "sNumPedido"
                // parameter in the database, not from the field.
                Cursor c = dba.findProductosPedido( dba.getParametro("sNumPedido"), product.ean);
                double cantidad;
                String tipo, observaciones;
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    tipo = c.getString(4);
                    observaciones = c.getString(5);
                    cantidad = Double.parseDouble(c.getString(3));
                } else {
                    cantidad = 0;
                    tipo = "U";
                    observaciones = "";
                }
                c.close();
                // The quantity never drops below zero: a line of less than one reaches zero.
                // Reaching zero asks for confirmation through removeProduct instead of storing
                // zero, so the database is unchanged if the user answers No.
                if (cantidad > 0) {
                    cantidad = Math.max(0, cantidad - 1);
                }
                if (cantidad == 0) {
                    removeProduct(position, product.ean);
                } else {
                    dba.addPedidoProducto(product.ean , cantidad, tipo, observaciones );
                }
                // The list refreshes at once, even while the confirmation dialog is still open; a
                // confirmed removal refreshes it again.
                notifyDataSetChanged();
            }
        });
        return row;
    }

    /**
     * Shows a Yes/No dialog and returns at once; the deletion happens only in the Yes callback,
     * and No leaves the database and the list as they were.
     */
    private void removeProduct(final int position, final String EAN) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setMessage( context.getResources().getString(R.string.sBorrarProducto) )
                .setTitle( context.getResources().getString( com.androidnetworking.R.string.app_name) );

        alertbox.setPositiveButton("Si", (dialog, which) -> {
            dba.deletePedidoEAN(sNumPedido, EAN);
            // The item is removed from the adapter's list by the position captured at bind time,
            // after its order line has been deleted from the database.
            remove(getItem(position));
            notifyDataSetChanged();

            // Notify listener product was removed
            if( listener != null ){
                listener.onProductRemove();
            }

        });

        alertbox.setNegativeButton("No", null);
        alertbox.create().show();
    }

    static class AgrupacionHolder {
        ImageView productPhoto;
        TextView sDescripcion;
        TextView sCantidad;
        TextView sTotal;
        TextView sObs;
        ImageView productAdd;
        ImageView productRemove;
        ImageView productDelete;
    }

    /**
     * Implemented by the host, and called only after a confirmed removal, not after quantity
     * changes.
     */
    public interface DetallePedidoAdapterListener{
        public void onProductRemove();
    }
}
