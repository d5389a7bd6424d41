package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.android.codibarres.ActivityProductos;
import com.android.codibarres.MainActivity;
import com.android.codibarres_ddbb.DBAdapter;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

    @Test
    public void firstStartOfTheDayLoadsConfigurationAndShowsMainMenu() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idleFor(200);
        // The first start asks for storage and camera; the user grants them and the start goes on.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idleFor(200);
        waitUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE, 5000);

        DBAdapter dba = new DBAdapter(activity).open();
        assertEquals("pedidos@pvm.test", dba.getParametro("sEmail"));
        assertEquals("3025", dba.getParametro("sEmailPort"));
        assertEquals("http://127.0.0.1:8089", dba.getParametro("sGetImgURL"));
        assertEquals("127.0.0.1", dba.getParametro("sFtpHost"));
        assertEquals("15", dba.getParametro("sCodigoCliente"));

        Button productos = activity.findViewById(R.id.btnProductos);
        assertEquals("Productos", productos.getText().toString());
        productos.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProductos.class.getName(), next.getComponent().getClassName());
        assertTrue(readCloud().contains("fechaUltimoAcceso"));
    }
}
