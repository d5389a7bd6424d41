/*
 * Holds one public name string that the constructor sets.
 */
package com.android.codibarres;

public class MyObject {
    public String objectName;

    public MyObject(String objectName) {
        this.objectName = objectName;
    }
}
