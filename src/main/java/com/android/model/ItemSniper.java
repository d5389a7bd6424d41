/*
 * Two immutable strings, with the label as the object's text form.
 */
package com.android.model;

/**
 * A unit choice of the quantity spinner: the unit key stored with the order line ("C", "U", ...)
 * and the label the spinner shows.
 */
public class ItemSniper {
    private final String key;
    private final String value;

    public ItemSniper(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * An ArrayAdapter shows toString(), so the spinner lists the label while getKey gives the
     * value that is stored.
     */
    @Override
    public String toString() {
        return value;
    }
}
