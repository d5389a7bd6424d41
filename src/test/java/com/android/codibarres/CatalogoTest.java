/*
 * Robolectric tests of the catalogue search. The catalogue helper fills the database.
 * ActivityCatalogo offers family and subfamily spinners and a description field, and its search
 * button starts ActivitySearchResults with the chosen criteria. Each result card's Pedir button
 * starts ActivityProductos with that product loaded. Robolectric only records the started Intents,
 * so each next screen is built by hand from the captured Intent.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.android.AppTest;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogoTest extends AppTest {

    @Test
    public void familySearchListsProductsAndPedirOpensProductos() {
        catalogue();
        ActivityCatalogo catalogo = Robolectric.buildActivity(ActivityCatalogo.class).setup().get();
        // Lets the spinners' data finish loading before their contents are checked.
        idle();
        Spinner familias = catalogo.findViewById(R.id.spinnerFamilia);
        assertEquals(3, familias.getCount());
        assertEquals("LACTEOS", familias.getItemAtPosition(2));
        familias.setSelection(2);
        idle();
        Spinner subfamilias = catalogo.findViewById(R.id.spinnerSubfamilia);
        // The subfamily spinner is refilled for the chosen family; its entry at index 1 is LECHE,
        // as the Intent extra shows.
        assertEquals(3, subfamilias.getCount());
        subfamilias.setSelection(1);
        idle();
        catalogo.findViewById(R.id.btnBuscar).performClick();

        Intent search = shadowOf(catalogo).getNextStartedActivity();
        assertEquals(ActivitySearchResults.class.getName(), search.getComponent().getClassName());
        assertEquals("LECHE", search.getStringExtra("subfamilia"));
        ActivitySearchResults results = Robolectric.buildActivity(ActivitySearchResults.class, search).setup().get();
        idle();
        assertFalse(results.isFinishing());
        // The results screen neither closed nor sent the user to another screen.
        assertNull(shadowOf(results).getNextStartedActivity());
        RecyclerView list = results.findViewById(R.id.recyclerResults);
        // RecyclerView only creates its item views after a measure and a layout pass. Without
        // these two calls, findViewByPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.getLayoutManager().findViewByPosition(0);
        card.findViewById(R.id.btnPedir).performClick();

        Intent pedir = shadowOf(results).getNextStartedActivity();
        assertEquals(ActivityProductos.class.getName(), pedir.getComponent().getClassName());
        ActivityProductos productos = Robolectric.buildActivity(ActivityProductos.class, pedir).setup().get();
        // The Pedir button hands the product over, and its description appears in the autocomplete
        // field.
        assertEquals("Leche entera 1L", ((EditText) productos.findViewById(R.id.myautocomplete)).getText().toString());
    }

    @Test
    public void searchNeedsTextOrFamilyAndGroupsTheEansOfAnArticle() {
        catalogue();
        ActivityCatalogo catalogo = Robolectric.buildActivity(ActivityCatalogo.class).setup().get();
        catalogo.findViewById(R.id.btnBuscar).performClick();
        // With no description and no family chosen, the search button starts nothing.
        assertEquals(null, shadowOf(catalogo).getNextStartedActivity());

        ((EditText) catalogo.findViewById(R.id.editTextDesc)).setText("agua");
        // "agua" matches article 1003, which has two EANs; the results group them by article.
        catalogo.findViewById(R.id.btnBuscar).performClick();
        Intent search = shadowOf(catalogo).getNextStartedActivity();
        ActivitySearchResults results = Robolectric.buildActivity(ActivitySearchResults.class, search).setup().get();
        RecyclerView list = results.findViewById(R.id.recyclerResults);
        // The two EANs of article 1003 make one card.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
