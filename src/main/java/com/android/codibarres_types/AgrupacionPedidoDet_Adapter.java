/*
 * Binds a list of AgrupacionPedidoDet rows to a ListView: for each position getView reuses or
 * inflates the row layout, caches its five TextViews in a holder kept as the view tag, copies the
 * item's strings into them and stripes the background by position.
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

public class AgrupacionPedidoDet_Adapter extends ArrayAdapter< AgrupacionPedidoDet > {

    Context context;
    int layoutResourceId;
    /**
     * The constructor replaces this empty list with the list it is given, which is the same list
     * handed to the superclass, so getView sees items added through either one.
     */
    ArrayList< AgrupacionPedidoDet > data = new ArrayList<AgrupacionPedidoDet>();

    public AgrupacionPedidoDet_Adapter( Context context, int layoutResourceId, ArrayList< AgrupacionPedidoDet > data ) {
        super( context, layoutResourceId, data );
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        AgrupacionHolder lHolder;
        //Objeto de la clase AgrupacionPedidoDet en la posicion position
        AgrupacionPedidoDet lProducto = data.get( position );

        if (row == null) {
            // The context must be an Activity, since this cast fails for any other Context.
            LayoutInflater inflater = ( (Activity) this.context ).getLayoutInflater();
            row = inflater.inflate( layoutResourceId, parent, false );
            lHolder = new AgrupacionHolder();
            lHolder.sDescripcion = ( TextView ) row.findViewById( R.id.lPedidoDet_Descripcion );
            lHolder.sCantidad = ( TextView ) row.findViewById( R.id.lPedidoDet_Cantidad );
            lHolder.sTipoUnidad = ( TextView ) row.findViewById( R.id.lPedidoDet_TipoUnidad );
            lHolder.sTotal = ( TextView ) row.findViewById( R.id.lPedidoDet_Total );
            lHolder.sObs = ( TextView ) row.findViewById( R.id.lPedidoDet_Observaciones );
            row.setTag(lHolder);
        }
        else {
            // A recycled row already carries the holder stored when it was first inflated, so the
            // view lookups are not repeated.
            lHolder = ( AgrupacionHolder ) row.getTag();
        }

        lHolder.sDescripcion.setText( lProducto.getDescripcion() );
        lHolder.sCantidad.setText( lProducto.getCantidad() );
        lHolder.sTipoUnidad.setText( lProducto.getTipoUnidad() );
        lHolder.sTotal.setText( lProducto.getTotal() );
        lHolder.sObs.setText( lProducto.getObs() );

        // The background is set on every call because a recycled row keeps the colour of its
        // earlier position; even positions (0, 2, 4) get the first colour and odd ones the second.
        if( position % 2 == 0 ) {
            row.setBackgroundColor( 0xcc75ad24 );
        }
        else {
            row.setBackgroundColor( 0xfff1f0d1 );
        }

        return row;

    }

    static class AgrupacionHolder {
        TextView sDescripcion;
        TextView sCantidad;
        TextView sTipoUnidad;
        TextView sTotal;
        TextView sObs;
    }

}
