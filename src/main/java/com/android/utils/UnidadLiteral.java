/*
 * Lists the unit names used for quantities and gives each one its Spanish singular or plural
 * label.
 */
package com.android.utils;

public enum UnidadLiteral {
    pale, base, caja, pieza, unidad, ud, kilo;

    /**
     * Only a quantity exactly equal to 1 gives the singular. Every other value, including 0, 0.5
     * and 1.5, gives the plural, e.g. caja with 2 gives "cajas".
     */
    public String toPlural(double quantity) {
        switch (this) {
            case pale:
                return quantity == 1 ? "pale" : "pales";
            case base:
                return quantity == 1 ? "base" : "bases";
            case caja:
                return quantity == 1 ? "caja" : "cajas";
            case pieza:
                return quantity == 1 ? "pieza" : "piezas";
            case unidad:
                return quantity == 1 ? "unidad" : "unidades";
            case ud:
                return quantity == 1 ? "ud" : "uds";
            case kilo:
                return quantity == 1 ? "kilo" : "kilos";
            default:
                return "";
        }
    }
}
