/*
 * Robolectric tests of the orders list (ActivityBBDD) and the order detail (ActivityExport).
 * twoOrders builds one sent order and one open order. openOrder starts the detail screen for an
 * order number, and answerYes accepts the latest confirmation dialog. The tests cover the + and −
 * buttons and line deletion on an open order, and deleting the whole order. They also check that a
 * sent order is read-only and that it can be repeated into the open order.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.AppTest;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_types.AgrupacionProductos;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The orders list (Pedidos) and the order detail (ActivityExport). */
public class OrdersTest extends AppTest {

    /** Order 1 sent with milk and cheese, order 2 open with two boxes of milk and 2,5 kg of cheese. */
    private static DBAdapter twoOrders() {
        // addPedidoProducto writes to the active order. After sendPedido closes order 1, the next
        // lines go to order 2.
        DBAdapter dba = catalogue();
        dba.addPedidoProducto("08410000000012", 4, "U", "");
        dba.addPedidoProducto("08410000000029", 1.5, "K", "");
        dba.sendPedido("1", new Date(), "primero", "", "", "", "");
        // Unit type "C" counts boxes: 2 boxes of 12 units is 24 units, as the detail shows.
        dba.addPedidoProducto("08410000000012", 2, "C", "");
        dba.addPedidoProducto("08410000000029", 2.5, "K", "");
        return dba;
    }

    private static ActivityExport openOrder(String number) {
        // The detail screen reads the order number and a date given in milliseconds.
        Intent intent = new Intent().putExtra("sNumPedido", number).putExtra("fecha", new Date().getTime());
        // The component is set to the app's package and the detail class, as a launch from the app
        // would set it.
        intent.setClassName("com.ralvolin.gestionproductos", ActivityExport.class.getName());
        ActivityExport activity = Robolectric.buildActivity(ActivityExport.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work started by the answer finish before the test checks the database.
        idle();
    }

    @Test
    public void ordersAreListedNewestFirstAndATapOpensTheOrder() {
        twoOrders();
        ActivityBBDD activity = Robolectric.buildActivity(ActivityBBDD.class).setup().get();
        ListView list = activity.findViewById(R.id.listaAgrupaciones);
        // Orders start at list position 1, newest first: position 1 holds order 2 and position 2
        // holds order 1.
        AgrupacionProductos newest = (AgrupacionProductos) list.getAdapter().getItem(1);
        AgrupacionProductos oldest = (AgrupacionProductos) list.getAdapter().getItem(2);
        assertEquals("2", newest.getID());
        // The open order has an empty state and the sent one is "Enviado".
        assertEquals("", newest.getEstado());
        assertEquals("Enviado", oldest.getEstado());

        // A tap on position 2 opens order 1, the older one.
        list.performItemClick(null, 2, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityExport.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("sNumPedido"));
    }

    @Test
    public void openOrderLinesChangeWithPlusMinusAndDelete() {
        DBAdapter dba = twoOrders();
        ActivityExport activity = openOrder("2");
        ListView lines = activity.findViewById(R.id.lista_PedidoDetalle);
        assertEquals(2, lines.getAdapter().getCount());
        View milk = lines.getAdapter().getView(0, null, lines);
        // The line shows 2 boxes with 12 units per box, and its total is 2 × 12 = 24 U.
        assertEquals("2 cajas (12 U/C)", ((TextView) milk.findViewById(R.id.productQuantity)).getText().toString());
        assertEquals("24 U", ((TextView) milk.findViewById(R.id.productTotals)).getText().toString());
        View cheese = lines.getAdapter().getView(1, null, lines);
        assertEquals("2.5 kilos", ((TextView) cheese.findViewById(R.id.productQuantity)).getText().toString());
        // + on a weighed line adds 1 kg: 2.5 becomes 3.5.
        cheese.findViewById(R.id.productAdd).performClick();
        assertEquals("3.5 kilos", ((TextView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.productQuantity)).getText().toString());
        // − on 0,5 kg reaches zero: the delete question, and No keeps the line as it was.
        dba.addPedidoProducto("08410000000029", 0.5, "K", "");
        // addPedidoProducto replaced the 3.5 kg with 0.5 kg, so − would reach zero and asks before
        // deleting.
        cheese.findViewById(R.id.productRemove).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // No leaves the quantity at 0.5.
        assertEquals(0.5, dba.findProductoPedido("2", "08410000000029").getCantidad(), 0);

        // + on a box line adds one box: 3 × 12 = 36 units.
        milk.findViewById(R.id.productAdd).performClick();
        assertEquals(36, dba.findProductoPedido("2", "08410000000012").getTotalUds());
        milk.findViewById(R.id.productRemove).performClick();
        // − takes one box off again, back to 2.
        assertEquals(2, dba.findProductoPedido("2", "08410000000012").getCantidad(), 0);

        milk.findViewById(R.id.productDelete).performClick();
        // Deleting a line asks first; after Yes the line is gone and the line count shows 1.
        answerYes();
        assertNull(dba.findProductoPedido("2", "08410000000012"));
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvEntradas2)).getText().toString());

        activity.findViewById(R.id.btnEliminar).performClick();
        // Deleting the whole order also asks first; after Yes no lines remain and the screen
        // finishes.
        answerYes();
        assertEquals(0, dba.totalProductosPedido("2"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sentOrderIsReadOnlyAndRepeatsIntoTheCurrentOrder() {
        DBAdapter dba = twoOrders();
        ActivityExport activity = openOrder("1");
        // A sent order hides the delete button and the rows' + buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.btnEliminar).getVisibility());
        ListView lines = activity.findViewById(R.id.lista_PedidoDetalle);
        assertEquals(View.GONE, lines.getAdapter().getView(0, null, lines).findViewById(R.id.productAdd).getVisibility());

        activity.findViewById(R.id.btnRepetirPedido).performClick();
        // Repeat copies the sent order's lines into the open order 2, replacing the lines with the
        // same EAN.
        answerYes();
        // The sent order's 4 units replace the 2 boxes of the current order.
        assertEquals("U", dba.findProductoPedido("2", "08410000000012").getTipo());
        assertEquals(4, dba.findProductoPedido("2", "08410000000012").getTotalUds());
        assertEquals(1.5, dba.findProductoPedido("2", "08410000000029").getCantidad(), 0);
        // Afterwards the detail of the open order 2 is started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("2", next.getStringExtra("sNumPedido"));
    }
}
