/*
 * Represents an app user whose devices are kept in a map keyed by Android id, one entry per
 * installation. getNewUser fills uid and email from Authentication and registers the current
 * device. update refreshes the current device's access time and, when the app version has changed,
 * its install time. Users sort by nombre and are equal by uid.
 */
package com.android.model;

import com.android.PVMApp;
import com.android.services.Authentication;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class User implements Comparable<User>, Serializable {

    public String rol, nombre, email, uid, codigo;
    public Map<String, Device> dispositivos;


    public User() {

    }

    static public User getNewUser () {
        User u = new User();

        //todo: cuando hay logueo hay que coger estos dos campos importantes para identificar al user
        u.uid = Authentication.getUid();
        u.email = Authentication.getEmail();

        u.dispositivos = new HashMap<>();
        u.dispositivos.put(PVMApp.androidId, Device.getNewDevice());

        return u;
    }

    /**
     * A user with a null nombre sorts before named users; when both names are null this returns 1.
     */
    @Override
    public int compareTo(User another) {
        if (another.nombre == null) {
            return 1;
        } else if (nombre == null) {
            return -1;
        } else  {
            return this.nombre.compareTo(another.nombre);
        }
    }

    /**
     * A user without a uid is never equal to anything, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean aux =  obj instanceof User && uid != null
                && ((User) obj).uid != null;

        if (aux) return this.uid.equals(((User)obj).uid);
        else return false;
    }


    /**
     * Requires dispositivos to be non-null, as getNewUser sets it; the map is changed in place.
     */
    public void update() {

        // inicializamos el dispositivo si es necesario
        if (!dispositivos.containsKey(PVMApp.androidId)) {
            dispositivos.put(PVMApp.androidId, Device.getNewDevice());
        }

        // actualizamos ultimo acceso
        Device d = dispositivos.get(PVMApp.androidId);
        d.fechaUltimoAcceso = new Date();

        // actualizar fecha instalación si ha cambiado la versión instalada
        if (PVMApp.version!= null &&!PVMApp.version.equals(d.versionInstalada)) {
            d.versionInstalada = PVMApp.version;
            d.fechaInstalacion = new Date();
        }

        // commit cambios en el user
        dispositivos.put(PVMApp.androidId, d);

    }
}
