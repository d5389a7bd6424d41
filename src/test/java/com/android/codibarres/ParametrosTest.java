/*
 * Robolectric tests of ActivityParametros. The screen loads stored parameters into its fields, and
 * btnGrabar saves them to the database and finishes. The host block (linearHost) is only shown for
 * the "cash" role, and its fields are checked on save. A bad order counter or an empty field shows
 * a toast and keeps the screen open with nothing saved.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.android.AppTest;
import com.android.codibarres_ddbb.DBAdapter;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ParametrosTest extends AppTest {

    @Test
    public void valuesLoadAndSave() {
        DBAdapter dba = catalogue();
        ActivityParametros activity = Robolectric.buildActivity(ActivityParametros.class).setup().get();
        EditText code = activity.findViewById(R.id.lParametros_etCodigoCliente);
        // 15 is the client code that the catalogue helper stores.
        assertEquals("15", code.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearHost).getVisibility());

        code.setText("16");
        ((SwitchCompat) activity.findViewById(R.id.lParametros_MostrarImagenes)).setChecked(true);
        activity.findViewById(R.id.btnGrabar).performClick();
        assertEquals("16", dba.getParametro("sCodigoCliente"));
        // The switch is stored as the text "true".
        assertEquals("true", dba.getParametro("bMostrarImagenes"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cashRoleRefusesBadCounterAndEmptyFields() {
        DBAdapter dba = catalogue();
        // The role is stored before the activity is built, because the screen reads it when it
        // starts.
        dba.createParametro("sRolCliente", "cash");
        ActivityParametros activity = Robolectric.buildActivity(ActivityParametros.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearHost).getVisibility());
        EditText counter = activity.findViewById(R.id.editCounterOrder);

        // Both an empty counter and one with a letter in it give the counter error.
        for (String bad : new String[]{"", "4a"}) {
            counter.setText(bad);
            activity.findViewById(R.id.btnGrabar).performClick();
            assertEquals("El dato del campos Nº de contador de pedido es incorrecto", ShadowToast.getTextOfLatestToast());
        }
        // A whole number passes the counter check, but the other host fields are still empty, so
        // saving is refused and order_counter stays empty.
        counter.setText("4");
        activity.findViewById(R.id.btnGrabar).performClick();
        assertEquals("Los campos no pueden estar vacios", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("", dba.getParametro("order_counter"));
    }
}
