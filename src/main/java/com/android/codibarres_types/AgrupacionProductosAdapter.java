/*
 * Shows a list of AgrupacionProductos order summaries, one row per item, and always fills in the
 * date, state and ID. The isClientCash flag given at construction decides, for every row alike,
 * whether the client code and order counter columns are shown. Rows are recycled through a holder
 * kept in the view tag, so the views are looked up only when a row is first inflated.
 */
package com.android.codibarres_types;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvolin.gestionproductos.R;

import java.util.ArrayList;

public class AgrupacionProductosAdapter extends ArrayAdapter<AgrupacionProductos> {


    /**
     * Fixed for the adapter's lifetime because nothing changes it after construction, so switching
     * mode needs a new adapter.
     */
    private boolean isClientCash;
    Context context;
    int layoutResourceId;
    ArrayList<AgrupacionProductos> data;

    public AgrupacionProductosAdapter( Context context,
                                       int layoutResourceId,
                                       ArrayList<AgrupacionProductos> data,
                                       boolean isClientCash ) {
        super( context, layoutResourceId, data );
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.isClientCash = isClientCash;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        AgrupacionProductosHolder lHolder;
        //Objeto de la clase AgrupacionProductos en la posicion position
        AgrupacionProductos lProducto = data.get(position);

        if (row == null) {
            // Requires the context to be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            row = inflater.inflate( layoutResourceId, parent,false );
            lHolder = new AgrupacionProductosHolder();
            lHolder.fecha = ( TextView ) row.findViewById( R.id.tvFecha );
            lHolder.estado = ( TextView ) row.findViewById( R.id.tvEstado );
            lHolder.pedidoID = ( TextView ) row.findViewById( R.id.tvPedidoID );
            lHolder.codeClient = ( TextView ) row.findViewById( R.id.tvCodeClient );
            lHolder.counterPedido = ( TextView ) row.findViewById( R.id.tvCounterPedido );
            row.setTag( lHolder );
        } else {
            lHolder = ( AgrupacionProductosHolder ) row.getTag();
        }

        lHolder.fecha.setText( lProducto.getFecha() );
        lHolder.estado.setText( lProducto.getEstado() );
        lHolder.pedidoID.setText( lProducto.getID() );

        // Visibility is set in both branches because a recycled row may come from either state;
        // the client code and counter text are written only when shown, so hidden views may keep
        // older text.
        if( ! isClientCash )
        {
            lHolder.counterPedido.setVisibility( View.GONE );
            lHolder.codeClient.setVisibility( View.GONE );
        }
        else
        {
            lHolder.counterPedido.setVisibility( View.VISIBLE );
            lHolder.codeClient.setVisibility( View.VISIBLE );
            lHolder.codeClient.setText( lProducto.getCodeClient() );
            lHolder.counterPedido.setText( lProducto.getCounterPedido() );
        }

        return row;
    }

    /**
     * Caches the five TextViews of one row so that findViewById runs only when the row is first
     * inflated.
     */
    static class AgrupacionProductosHolder {
        TextView fecha;
        TextView estado;
        TextView pedidoID;
        TextView codeClient;
        TextView counterPedido;
    }
}
