/*
 * Robolectric tests of ActivityProductos, the screen where order lines are entered. typeEan types
 * a code and moves the focus to the quantity field, after which the product is looked up and its
 * fields are filled. The quantity and the unit-type spinner are then saved with Siguiente as a
 * line of the active order 1, and Finalizar opens ActivityExport. Further tests cover refused
 * input, a product with its own unit type and the description autocomplete.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.AppTest;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.ProductOrder;
import com.android.model.ItemSniper;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProductosTest extends AppTest {

    private ActivityProductos open() {
        ActivityProductos activity = Robolectric.buildActivity(ActivityProductos.class).setup().get();
        // Lets the screen's start-up loading finish before the test uses it.
        idle();
        return activity;
    }

    /** Types a code in the EAN field and leaves it, as a user moving on to the quantity. */
    static void typeEan(ActivityProductos activity, String ean) {
        EditText etEAN = activity.findViewById(R.id.etEAN);
        etEAN.requestFocus();
        etEAN.setText(ean);
        // Moving the focus away from the EAN field is what triggers the lookup; idle() lets it
        // complete.
        activity.findViewById(R.id.lProductos_etCantidad).requestFocus();
        idle();
    }

    @Test
    public void typedEanLoadsProductAndSavedLineGoesToActiveOrder() {
        DBAdapter dba = catalogue();
        ActivityProductos activity = open();
        // Cheese is typed first, so the milk lookup must show the layer and pallet rows again.
        typeEan(activity, "8410000000029"); // cheese: no layers, no pallets
        typeEan(activity, "8410000000012");

        // The 13 typed digits are padded with a leading zero to 14.
        assertEquals("08410000000012", ((EditText) activity.findViewById(R.id.etEAN)).getText().toString());
        assertEquals("Leche entera 1L", ((EditText) activity.findViewById(R.id.myautocomplete)).getText().toString());
        // Pack sizes are shown with a space on each side.
        assertEquals(" 12 ", ((android.widget.TextView) activity.findViewById(R.id.lProductos_tvUnidadesCaja)).getText().toString());
        assertEquals(" 10 ", ((android.widget.TextView) activity.findViewById(R.id.lProductos_tvCajasCapa)).getText().toString());
        assertEquals(" 80 ", ((android.widget.TextView) activity.findViewById(R.id.lProductos_tvCajasPalet)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearCajasCapa).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearCajasPalet).getVisibility());
        Spinner units = activity.findViewById(R.id.lProductos_sCantidadtipo);
        assertEquals(4, units.getCount());
        // Four unit types are offered, and boxes ("C") are selected by default.
        assertEquals("C", ((ItemSniper) units.getSelectedItem()).getKey());

        ((EditText) activity.findViewById(R.id.lProductos_etCantidad)).setText("3");
        units.setSelection(0); // bases of 10 boxes
        // 3 layers × 10 boxes = 30 boxes, and 30 × 12 units = 360 units; the line's type is "L".
        activity.findViewById(R.id.btnSiguiente).performClick();

        assertEquals("Producto Grabado", ShadowToast.getTextOfLatestToast());
        ProductOrder line = dba.findProductoPedido("1", "08410000000012");
        assertEquals("L", line.getTipo());
        assertEquals(30, line.getTotalCajas());
        assertEquals(360, line.getTotalUds());
        assertEquals("15 (1)", ((android.widget.TextView) activity.findViewById(R.id.tvGRANDE)).getText().toString());
        // Finalizar is visible once the order has a line.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFinalizar).getVisibility());

        activity.findViewById(R.id.btnFinalizar).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityExport.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("sNumPedido"));
    }

    @Test
    public void emptyFieldsAndMalformedQuantityAreRefused() {
        DBAdapter dba = catalogue();
        ActivityProductos activity = open();
        activity.findViewById(R.id.btnSiguiente).performClick();
        // With nothing entered, saving is refused.
        assertEquals(activity.getString(R.string.errorInsertProductos), ShadowToast.getTextOfLatestToast());

        typeEan(activity, "8410000000029");
        ((EditText) activity.findViewById(R.id.lProductos_etCantidad)).setText("1.2,5");
        // A quantity with both a dot and a comma is refused, and nothing is saved.
        activity.findViewById(R.id.btnSiguiente).performClick();
        assertEquals(activity.getString(R.string.errorCantidad), ShadowToast.getTextOfLatestToast());
        assertNull(dba.findProductoPedido("1", "08410000000029"));
        ((EditText) activity.findViewById(R.id.lProductos_etCantidad)).setText(",");
        // A comma alone is refused too.
        activity.findViewById(R.id.btnSiguiente).performClick();
        assertEquals(activity.getString(R.string.errorCantidad), ShadowToast.getTextOfLatestToast());
        // The toasts are cleared, so the next check proves that Finalizar itself validated the
        // quantity.
        ShadowToast.reset();
        activity.findViewById(R.id.btnFinalizar).performClick();
        assertEquals(activity.getString(R.string.errorCantidad), ShadowToast.getTextOfLatestToast());

        // A decimal quantity of a weighed product is taken with a comma.
        ((EditText) activity.findViewById(R.id.lProductos_etCantidad)).setText("2,5");
        // With a comma, 2,5 is accepted and saved.
        activity.findViewById(R.id.btnSiguiente).performClick();
        assertEquals("Producto Grabado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productSoldByUnitsAndWeightKeepsItsDescription() {
        // The product is created with unit type "M", which the screen shows next to the quantity.
        catalogue().createEAN("08410000000050", "Jamón", 1, "M", "CHARCUTERIA", "JAMON", "1005", 1, 0, 0);
        ActivityProductos activity = open();
        typeEan(activity, "8410000000050");
        assertEquals("Jamón", ((EditText) activity.findViewById(R.id.myautocomplete)).getText().toString());
        assertEquals(" M ", ((android.widget.TextView) activity.findViewById(R.id.lProductos_tvTipoUnidad)).getText().toString());
    }

    @Test
    public void descriptionSearchListsMatchesAfterThreeLettersAndLoadsPickedProduct() {
        catalogue();
        ActivityProductos activity = open();
        CustomAutoCompleteView search = activity.findViewById(R.id.myautocomplete);
        search.requestFocus();
        // With two letters the list holds only the hint to type more.
        search.setText("Ag");
        assertEquals("Introducir más de dos letras...", search.getAdapter().getItem(0));
        // setText replaces the text; with three letters the matches are listed after idle().
        search.setText("gua");
        idle();
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("Agua 1,5L", search.getAdapter().getItem(0));

        // The dropdown must be showing before setListSelection and performCompletion, which act on
        // its list.
        search.showDropDown();
        idle();
        assertEquals(true, search.isPopupShowing());
        search.setListSelection(0);
        search.performCompletion();
        idle();
        // Picking the first match loads its EAN into the EAN field.
        assertEquals("08410000000036", ((EditText) activity.findViewById(R.id.etEAN)).getText().toString());
    }
}
