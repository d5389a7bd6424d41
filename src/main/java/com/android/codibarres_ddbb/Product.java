/*
 * Mutable data holder for a product: main EAN, description, code and family, with lists for
 * further EANs and bitmaps and an index into images.
 */
package com.android.codibarres_ddbb;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Product {
    public String ean;
    public String desc;
    public String codigo;
    public String familia;
    public boolean multiple;
    public ArrayList<String> otherEans;
    public ArrayList<Bitmap> images = new ArrayList<>();
    public int imagePosition = 0;

    /**
     * familia starts as an empty string rather than null, and multiple starts false.
     */
    public Product(String ean, String desc, String codigo) {
        otherEans = new ArrayList<String>();
        this.ean = ean;
        this.desc = desc;
        this.codigo = codigo;
        this.familia = "";
        this.multiple = false;
    }


    public Product(String ean, String desc, String codigo, String familia) {
        otherEans = new ArrayList<String>();
        this.ean = ean;
        this.desc = desc;
        this.codigo = codigo;
        this.familia = familia;
        this.multiple = false;
    }

}
