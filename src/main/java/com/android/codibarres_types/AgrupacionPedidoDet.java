/*
 * Holds one order-detail row as five display strings (description, quantity, unit type, total,
 * observations), set together by the constructor and read back through getters; only the
 * description can be replaced afterwards.
 */
package com.android.codibarres_types;

public class AgrupacionPedidoDet {

    private String sDescripcion;
    private String sCantidad;
    private String sTipoUnidad;
    private String sTotal;
    private String sObs;

    /**
     * Values are stored exactly as given, with no parsing or null checks, so callers pass text
     * that is already formatted.
     */
    public AgrupacionPedidoDet( String sDescripcion, String sCantidad, String sTipoUnidad, String sTotal, String sObs ) {

        this.sDescripcion = sDescripcion;
        this.sCantidad = sCantidad;
        this.sTipoUnidad = sTipoUnidad;
        this.sTotal = sTotal;
        this.sObs = sObs;

    }

    public String getDescripcion() {
        return sDescripcion;
    }
    public void setDescripcion( String sDescripcion ) {
        this.sDescripcion = sDescripcion;
    }

    public String getCantidad() {
        return sCantidad;
    }

    public String getTipoUnidad() {
        return sTipoUnidad;
    }

    public String getTotal() {
        return sTotal;
    }

    public String getObs() {
        return sObs;
    }

}
