/*
 * Records one installation of the app: the device id and app version from PVMApp, plus creation,
 * install and last-access times, which getNewDevice all sets to the same moment.
 */
package com.android.model;

import com.android.PVMApp;

import java.util.Date;

class Device {

    public String identificador, versionInstalada;
     public Date fechaActualizacion,fechaInstalacion,fechaUltimoAcceso;

    public Device() { }

    static public Device getNewDevice () {
        Device d = new Device();

        d.fechaActualizacion = new Date();


        d.fechaInstalacion = new Date();
        d.fechaUltimoAcceso = new Date();

        d.identificador = PVMApp.androidId;
        d.versionInstalada = PVMApp.version;

        return d;
    }
}
