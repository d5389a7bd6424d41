/*
 * Checks DBAdapter's order and catalogue rules on the test database: box and unit totals by unit
 * type, upgrades from older schema versions, the order code and its counter, defaults for missing
 * parameters, and the grouping of EANs that belong to one article. Every order line goes to order
 * "1". upgradeFrom swaps the database file, so it closes the helper and clears its cached instance
 * before anything reopens it.
 */
package com.android.codibarres_ddbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

/** The order and catalogue rules that the screens rest on. */
public class DBAdapterTest extends AppTest {

    /**
     * Saves a line and reads it back; each message starts with the unit type, so a failure names
     * the type that broke.
     */
    private static void assertTotals(DBAdapter dba, String ean, double quantity, String type, int boxes, int units) {
        dba.addPedidoProducto(ean, quantity, type, "");
        ProductOrder line = dba.findProductoPedido("1", ean);
        assertEquals(type + " boxes", boxes, line.getTotalCajas());
        assertEquals(type + " units", units, line.getTotalUds());
    }

    @Test
    public void totalsFollowTheUnitType() {
        DBAdapter dba = catalogue();
        String milk = "08410000000012"; // 12 a box, 10 boxes a base, 80 a pallet
        assertTotals(dba, milk, 5, "U", 0, 5);
        // C counts boxes: 3 boxes of 12 give 36 units.
        assertTotals(dba, milk, 3, "C", 3, 36);
        // L counts bases: 2 bases of 10 boxes give 20 boxes and 240 units.
        assertTotals(dba, milk, 2, "L", 20, 240);
        // P: one pallet is 80 boxes, or 960 units.
        assertTotals(dba, milk, 1, "P", 80, 960);
        // K yields no boxes or units, even for a fractional quantity.
        assertTotals(dba, milk, 2.5, "K", 0, 0);
        // An EAN missing from the catalogue keeps its 3 boxes but gets 0 units.
        assertTotals(dba, "00000000000000", 3, "C", 3, 0);
        // Saving the same EAN again replaces its line.
        assertEquals(2, dba.totalProductosPedido("1"));
    }

    /** An installed database of an older version, upgraded, takes orders with every column. */
    private static void upgradeFrom(int version, String... oldTables) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataBaseHelper.getInstance(context).close();
        context.deleteDatabase("applicationdata");
        // An old-schema file is planted under the app's database name; setVersion writes SQLite's
        // user_version, the version the helper then starts from.
        SQLiteDatabase old = context.openOrCreateDatabase("applicationdata", Context.MODE_PRIVATE, null);
        for (String table : oldTables) old.execSQL(table);
        old.setVersion(version);
        old.close();
        // Clearing the cached instance makes catalogue() build a fresh helper on the planted file.
        clearStatic(DataBaseHelper.class, "instance");
        DBAdapter dba = catalogue();
        // The line and the send below use columns that the old tables lack; the code read back
        // must be the one the send stored, not one built from "15" and "2".
        assertTotals(dba, "08410000000012", 2, "L", 20, 240);
        dba.sendPedido("1", new java.util.Date(), "", "20260309-15-00001", "C1", "Bar", "");
        assertEquals("20260309-15-00001", dba.createCodPedidoIfNotExist("1", "15", new java.util.Date(), "2"));
    }

    @Test
    public void olderDatabasesUpgrade() throws Exception {
        String parametros = "CREATE TABLE parametros(id INTEGER PRIMARY KEY,parametro NVARCHAR(32),contenido NVARCHAR(32));";
        String ean = "CREATE TABLE EAN(id INTEGER PRIMARY KEY,ean NVARCHAR(32),descripcion NVARCHAR(32));";
        // Versions 9 and 12 have only the parameter and EAN tables; 13 also has the order tables
        // in an older shape.
        upgradeFrom(9, parametros, ean);
        upgradeFrom(12, parametros, ean);
        upgradeFrom(13, parametros, ean,
                "CREATE TABLE pedidos_cab(id INTEGER PRIMARY KEY,observaciones NVARCHAR(32),enviado INTEGER,fechahora DATE);",
                "CREATE TABLE pedidos_det(id INTEGER PRIMARY KEY,pedido_id INTEGER,ean NVARCHAR(32),cantidadpedido INTEGER,"
                        + "cantidad_tipo NVARCHAR(32),observaciones NVARCHAR(32),fechahora DATE);");
    }

    @Test
    public void orderCodeAndCounter() {
        DBAdapter dba = catalogue();
        // A fresh database numbers its first order 00001.
        assertEquals("00001", dba.getCounterPedido());
        dba.addPedidoProducto("08410000000012", 1, "C", "");
        // The calendar month is zero-based, so 2 is the third month; the code joins the day as
        // yyyyMMdd, the "15" and the given "7" padded to five digits.
        String code = dba.createCodPedidoIfNotExist("1", "15", new GregorianCalendar(2026, 2, 9).getTime(), "7");
        assertEquals("20260309-15-00007", code);

        dba.sendPedido("1", new java.util.Date(), "", code, "C1", "Bar", "");
        // Sending moves sNumPedido from 1 to 2 whatever number built the code, and the counter
        // follows it.
        assertEquals("2", dba.getParametro("sNumPedido"));
        assertEquals("00002", dba.getCounterPedido());
        // The stored code stays, and a resend consumes no number.
        assertEquals(code, dba.createCodPedidoIfNotExist("1", "15", new java.util.Date(), "9"));
        dba.sendPedido("1", new java.util.Date(), "otra vez", code, "C1", "Bar", "");
        assertEquals("2", dba.getParametro("sNumPedido"));
        assertEquals("00002", dba.getCounterPedido());
    }

    @Test
    public void missingParametersDefaults() {
        DBAdapter dba = db();
        // A missing parameter without a default reads as "" and is not stored.
        assertEquals("", dba.getParametro("sCodigoCliente"));
        assertEquals(0, dba.fetchAllParametros().getCount());
        // These three names have defaults, and reading them stores them, so the table grows from 0
        // to 3 rows.
        assertEquals("1", dba.getParametro("sNumPedido"));
        assertEquals("true", dba.getParametro("bMostrarImagenes"));
        assertEquals("21", dba.getParametro("sFtpPort"));
        assertEquals(3, dba.fetchAllParametros().getCount());
    }

    @Test
    public void eansOfOneArticleAreGroupedUnderItsLowestMultiplier() {
        DBAdapter dba = catalogue();
        // With null as the last argument, the two EANs of one article come back as one product led
        // by 036, with 043 in otherEans.
        List<Product> grouped = dba.findProducts("BEBIDAS", null, null, null);
        assertEquals(1, grouped.size());
        assertEquals("08410000000036", grouped.get(0).ean);
        assertTrue(grouped.get(0).multiple);
        assertEquals(List.of("08410000000043"), grouped.get(0).otherEans);
        // Passing "" instead of null as the last argument lists both EANs separately.
        assertEquals(2, dba.findProducts("BEBIDAS", null, null, "").size());
        assertEquals(1, dba.findProducts(null, null, "pack", null).size());

        dba.addPedidoProducto("08410000000043", 1, "C", "");
        dba.addPedidoProducto("08410000000036", 1, "C", "");
        dba.addPedidoProducto("08499999999999", 1, "C", "");
        // The order folds 043 and 036 into one entry that lists 036 under it, the reverse of the
        // search above; an EAN unknown to the catalogue stays as its own line with an empty
        // description.
        List<Product> order = dba.findPedidoProductos("1");
        assertEquals(2, order.size());
        assertEquals(List.of("08410000000036"), order.get(0).otherEans);
        assertEquals("", order.get(1).desc);
    }
}
