/*
 * An immutable order line. The constructor keeps the EAN, quantity, type, remarks and the two
 * totals, and getters read them back.
 */
package com.android.codibarres_ddbb;

/**
 * One line of an order (pedidos_det) as DBAdapter.findProductoPedido reads it.
 */
public class ProductOrder {
    private final String ean;
    /**
     * Held as a double, so fractional quantities such as 2.5 fit.
     */
    private final double cantidad;
    private final String tipo;
    private final String observaciones;
    private final int totalUds;
    private final int totalCajas;

    /**
     * Callers pass totalUds before totalCajas, the opposite of the order of the getters below.
     */
    public ProductOrder(int id, int pedidoId, String ean, double cantidad, String tipo,
                        String observaciones, int totalUds, int totalCajas) {
        this.ean = ean;
        this.cantidad = cantidad;
        this.tipo = tipo;
        this.observaciones = observaciones;
        this.totalUds = totalUds;
        this.totalCajas = totalCajas;
    }

    public String getEan() {
        return ean;
    }

    public double getCantidad() {
        return cantidad;
    }

    public String getTipo() {
        return tipo;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public int getTotalCajas() {
        return totalCajas;
    }

    public int getTotalUds() {
        return totalUds;
    }
}
