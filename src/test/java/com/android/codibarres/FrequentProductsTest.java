/*
 * Robolectric tests of the frequent-products screen. The "favoritos" preference holds article
 * codes separated by commas, and the list shows those articles in that order. The family spinner
 * and the description field narrow the list. Each row's + and − buttons change that product's line
 * in the active order, order 1. Finalizar opens ActivityExport for that order.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.AppTest;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.android.utils.SharedPreferenceUtils;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FrequentProductsTest extends AppTest {

    @Test
    public void favouritesFilterAndPlusMinusChangeTheActiveOrder() {
        DBAdapter dba = catalogue();
        // The trailing comma is accepted, and the list keeps this order, so 1003 comes first.
        SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setValue("favoritos", "1003,1001,");
        ActivityFrequentProducts activity = Robolectric.buildActivity(ActivityFrequentProducts.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1003", ((Product) list.getAdapter().getItem(0)).codigo);

        Spinner familias = activity.findViewById(R.id.spinnerFamilia);
        familias.setSelection(2); // LACTEOS, in the favourites' order
        idle();
        list = activity.findViewById(R.id.list_view);
        // Only one favourite belongs to LACTEOS.
        assertEquals(1, list.getAdapter().getCount());
        familias.setSelection(0);
        idle();
        ((EditText) activity.findViewById(R.id.editTextDesc)).setText("leche");
        // The description filter takes effect without idle(); the list is read again after it.
        list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());

        // getView with no recycled view builds a fresh row bound to the current data, which is why
        // the row is fetched again after each click.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.productAdd).performClick();
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.productAdd).performClick();
        // Each + adds one unit to the line of EAN 08410000000012 in order 1, so two clicks give 2
        // units.
        assertEquals(2, dba.findProductoPedido("1", "08410000000012").getTotalUds());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("2 unidades", ((TextView) row.findViewById(R.id.productQuantity)).getText().toString());
        row.findViewById(R.id.productRemove).performClick();
        row.findViewById(R.id.productRemove).performClick();
        // 2 − 1 − 1 reaches zero, and the line is deleted rather than kept at zero.
        assertNull(dba.findProductoPedido("1", "08410000000012"));
        // A line of less than one is deleted by −, not kept negative.
        dba.addPedidoProducto("08410000000012", 0.5, "K", "");
        row.findViewById(R.id.productRemove).performClick();
        assertNull(dba.findProductoPedido("1", "08410000000012"));

        // One more + leaves a line in order 1 before Finalizar is pressed.
        row.findViewById(R.id.productAdd).performClick();
        activity.findViewById(R.id.btnFinalizar).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityExport.class.getName(), next.getComponent().getClassName());
        // Finalizar opens the detail of the active order, order 1.
        assertEquals("1", next.getStringExtra("sNumPedido"));
    }
}
