/*
 * Robolectric tests of the action bar. The help item starts ActivityHelp with an extra naming the
 * screen, and ActivityHelp loads that screen's HTML into a WebView. The navigation spinner starts
 * the chosen screen and finishes the current one. Home goes back to MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.android.codibarres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.AppTest;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The action bar: help of each screen, the screens' spinner and Home. */
public class NavigationTest extends AppTest {

    /**
     * Builds the help screen from the given Intent and returns the HTML it passed to
     * loadDataWithBaseURL, read back through the WebView's shadow.
     */
    private static String helpShown(Intent help) {
        ActivityHelp activity = Robolectric.buildActivity(ActivityHelp.class, help).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eachScreenOpensItsOwnHelpPage() {
        catalogue();
        ActivityCatalogo catalogo = Robolectric.buildActivity(ActivityCatalogo.class).setup().get();
        shadowOf(catalogo).clickMenuItem(R.id.menuHelp);
        assertTrue(helpShown(shadowOf(catalogo).getNextStartedActivity()).contains("<h2>Catálogo</h2>"));

        ActivityFrequentProducts frecuentes = Robolectric.buildActivity(ActivityFrequentProducts.class).setup().get();
        shadowOf(frecuentes).clickMenuItem(R.id.menuHelp);
        assertTrue(helpShown(shadowOf(frecuentes).getNextStartedActivity()).contains("<h2>Frecuentes</h2>"));

        // The value "main" selects the main page of the help, which has no menu item on these
        // screens.
        Intent about = new Intent(catalogo, ActivityHelp.class).putExtra("nameOfActivity", "main");
        assertTrue(helpShown(about).contains("<h2>Pedido Vía Móvil</h2>"));
    }

    @Test
    public void spinnerMovesBetweenScreensAndHomeReturnsToMainMenu() {
        catalogue();
        ActivityCatalogo catalogo = Robolectric.buildActivity(ActivityCatalogo.class).setup().get();
        idle();
        // Setting up the spinner's first selection starts no screen.
        assertNull(shadowOf(catalogo).getNextStartedActivity());
        // positionOfActivity turns the screen's title string into its index in the spinner.
        catalogo.getSupportActionBar().setSelectedNavigationItem(catalogo.positionOfActivity(catalogo.getString(R.string.activityBBDD)));
        idle();
        Intent next = shadowOf(catalogo).getNextStartedActivity();
        assertEquals(ActivityBBDD.class.getName(), next.getComponent().getClassName());
        // Exactly one screen is started, and the screen it was started from finishes.
        assertNull(shadowOf(catalogo).getNextStartedActivity());
        assertTrue(catalogo.isFinishing());

        ActivityBBDD pedidos = Robolectric.buildActivity(ActivityBBDD.class).setup().get();
        shadowOf(pedidos).clickMenuItem(R.id.menuHome);
        Intent home = shadowOf(pedidos).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes the existing MainActivity come back, with the screens above it removed.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
