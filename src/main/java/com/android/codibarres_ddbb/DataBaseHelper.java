/*
 * Owns the app's local SQLite database and its four tables: EAN, parametros, pedidos_cab and
 * pedidos_det. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when
 * the stored version is below DATABASE_VERSION. getInstance gives every caller the same helper, so
 * all of them share one open database. onUpgrade handles each known old version in a switch case
 * of its own, and the cases that break out afterwards get the counter_pedido column added.
 */
package com.android.codibarres_ddbb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
    // Variables estáticas con estructura base de todas las tablas
    private static DataBaseHelper instance;
    private static final String DATABASE_NAME = "applicationdata";
    /**
     * Raising this runs onUpgrade with the stored version. A new value needs its own case there,
     * because every listed case from 13 up also gets the counter_pedido column added after the
     * switch.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * These create statements are used by onCreate and again by onUpgrade wherever a table is
     * rebuilt. Changing a column here therefore affects both new installs and those upgrade paths.
     */
    private static final String DATABASE_CREATE_EAN = "CREATE TABLE EAN(id INTEGER PRIMARY KEY,ean NVARCHAR(32),descripcion NVARCHAR(32)," +
            "unidades_caja INTEGER,unidad_tipo NVARCHAR(32),familia NVARCHAR(32),subfamilia NVARCHAR(32),cod_articulo NVARCHAR(32),multiplicador INTEGER,cajasxcapa INTEGER,cajasxpalet INTEGER);";
    private static final String DATABASE_CREATE_PARAMETROS = "CREATE TABLE parametros(id INTEGER PRIMARY KEY,parametro NVARCHAR(32),contenido NVARCHAR(32));";
    /**
     * When an insert leaves fechahora out, it defaults to the device's local time. counter_pedido
     * is already declared here, which is why the upgrade paths that create this table return
     * before the counter_pedido step.
     */
    private static final String DATABASE_CREATE_PEDIDOSCAB = "CREATE TABLE pedidos_cab(id INTEGER PRIMARY KEY,observaciones NVARCHAR(32),enviado INTEGER," +
            "fechahora DATE DEFAULT (datetime('now','localtime')),cod_client NVARCHAR(32),email_client NVARCHAR(32),name_client NVARCHAR(32),id_pedido NVARCHAR(32),counter_pedido NVARCHAR(32));";
    private static final String DATABASE_CREATE_PEDIDOSDET = "CREATE TABLE pedidos_det(id INTEGER PRIMARY KEY,pedido_id INTEGER," +
            "ean NVARCHAR(32),cantidadpedido INTEGER,cantidad_tipo NVARCHAR(32),observaciones NVARCHAR(32),fechahora DATE DEFAULT (datetime('now','localtime')),total_uds INTEGER,total_cajas INTEGER);";


    // Método para aplicar el patrón Singleton y obtener la instancia de la base de datos
    public static synchronized DataBaseHelper getInstance(Context context) {

        // The method is synchronized, so two threads calling at the same time still build only one
        // helper. The Context from the first call is the one the helper keeps.
        if (instance == null) {
            instance = new DataBaseHelper(context);
        }
        return instance;
    }

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_EAN);
        db.execSQL(DATABASE_CREATE_PARAMETROS);
        db.execSQL(DATABASE_CREATE_PEDIDOSCAB);
        db.execSQL(DATABASE_CREATE_PEDIDOSDET);
    }

    /**
     * Cases do not fall through: each case holds every change applied from its own version. For
     * example, stored version 15 runs the six ALTERs of case 15, breaks out of the switch, and
     * then gets counter_pedido. Stored version 12 instead returns from inside its case.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DEB", "Upgrading database from version " + oldVersion + " To " + newVersion );

        // Se ejecutan las sentencias pertinentes dependiendo de la versión existente
        switch (oldVersion) {
            // Version 18 needs nothing inside the switch; the break leads only to the
            // counter_pedido step.
            case 18:
                break;
            // Version 17 lacks only the two pedidos_det totals.
            case 17:
                db.execSQL("ALTER TABLE pedidos_det ADD total_uds INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_cajas INTEGER;");
                break;
            case 16:
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxcapa INTEGER;");
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxpalet INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_uds INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_cajas INTEGER;");
                break;
            case 15:
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN name_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN id_pedido NVARCHAR(32);");
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxcapa INTEGER;");
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxpalet INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_uds INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_cajas INTEGER;");
                break;
            case 14:
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN cod_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN email_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN name_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN id_pedido NVARCHAR(32);");
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxcapa INTEGER;");
                db.execSQL("ALTER TABLE EAN ADD COLUMN cajasxpalet INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_uds INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_cajas INTEGER;");
                break;
            case 13:
                // Dropping the table discards every product row in it. SQLite matches table names
                // regardless of case, so ean refers to the EAN table.
                db.execSQL("DROP TABLE IF EXISTS ean;");
                // The new EAN table already has cajasxcapa and cajasxpalet.
                db.execSQL(DATABASE_CREATE_EAN);
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN cod_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN email_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN name_client NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_cab ADD COLUMN id_pedido NVARCHAR(32);");
                db.execSQL("ALTER TABLE pedidos_det ADD total_uds INTEGER;");
                db.execSQL("ALTER TABLE pedidos_det ADD total_cajas INTEGER;");
                break;
            case 12:
                // From version 12 both pedidos tables are created fresh instead of altered, and
                // EAN is rebuilt empty.
                db.execSQL(DATABASE_CREATE_PEDIDOSCAB);
                db.execSQL(DATABASE_CREATE_PEDIDOSDET);
                db.execSQL("DROP TABLE IF EXISTS ean;");
                db.execSQL(DATABASE_CREATE_EAN);
                // The tables made here already have every current column, counter_pedido
                // included, so there is nothing to add.
                return;
            case 9:
                // From version 9, parametros is also dropped and recreated, so every stored
                // parameter is lost.
                db.execSQL("DROP TABLE IF EXISTS parametros;");
                db.execSQL(DATABASE_CREATE_PARAMETROS);
                db.execSQL(DATABASE_CREATE_PEDIDOSCAB);
                db.execSQL(DATABASE_CREATE_PEDIDOSDET);
                db.execSQL("DROP TABLE IF EXISTS ean;");
                db.execSQL(DATABASE_CREATE_EAN);
                // The tables made here already have every current column, counter_pedido
                // included, so there is nothing to add.
                return;
            // Any other stored version, such as 10, 11 or one below 9, loses all four tables and
            // their data. onCreate then rebuilds them at the current schema, and the method
            // returns without the counter_pedido step.
            default:
                db.execSQL("DROP TABLE IF EXISTS ean;");
                db.execSQL("DROP TABLE IF EXISTS parametros;");
                db.execSQL("DROP TABLE IF EXISTS pedidos_cab");
                db.execSQL("DROP TABLE IF EXISTS pedidos_det");
                Log.w("DEB", "Borradas todas las tablas");
                onCreate(db);
                return;
        }

        // Se añade siempre el contador de pedido
        db.execSQL("ALTER TABLE pedidos_cab ADD counter_pedido NVARCHAR(32);");

    }
}
