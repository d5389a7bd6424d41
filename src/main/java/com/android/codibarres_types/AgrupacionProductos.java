/*
 * An immutable row of five display strings. They are given in the constructor and read back by
 * getters with no parsing or checks, so dates and states keep the text form they arrived in.
 */
package com.android.codibarres_types;

/**
 * One row of the orders list: the order id, its shown date and state, and for the cash role the
 * client code and order counter.
 */
public class AgrupacionProductos {

    private final String sID;
    private final String sFecha;
    private final String sEstado;
    /**
     * Stored without checks, null included.
     */
    private final String sCodeClient;
    private final String sCounterPedido;

    public AgrupacionProductos(String sID, String sFecha, String sEstado, String sCodeClient, String sCounterPedido) {
        this.sID = sID;
        this.sFecha = sFecha;
        this.sEstado = sEstado;
        this.sCodeClient = sCodeClient;
        this.sCounterPedido = sCounterPedido;
    }

    public String getID() {
        return sID;
    }

    public String getFecha() {
        return sFecha;
    }

    public String getEstado() {
        return sEstado;
    }

    public String getCodeClient() {
        return sCodeClient;
    }

    public String getCounterPedido() {
        return sCounterPedido;
    }
}
