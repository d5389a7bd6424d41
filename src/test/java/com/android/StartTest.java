/*
 * Covers the app start through MainActivity: permission requests, the daily first-start load of
 * cloud configuration into DBAdapter parameters, and queuing of the catalogue sync. It also covers
 * the yearly order counter reset, sign-in through LoginActivity, and the message shown when a user
 * has no client code. Tests set the cloud data with writeCloud and the network with online before
 * calling start, because start runs the flow at once. The static helpers start, splashGone,
 * queuedSyncs and dialogMessage are shared with Launcher.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.android.codibarres.ActivityProductos;
import com.android.codibarres.LoginActivity;
import com.android.codibarres.MainActivity;
import com.android.codibarres_ddbb.CloudFirestoreData;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.services.Authentication;
import com.android.utils.TaskManager;
import com.android.utils.SharedPreferenceUtils;
import com.android.views.listeners.SimpleListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvolin.gestionproductos.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class StartTest extends AppTest {

    /** Starts MainActivity; on the first start of the day the user grants the permissions asked. */
    static MainActivity start(boolean grantPermissions) {
        // setup runs create, start and resume; idleFor then lets posted start tasks run so a
        // permission request can be seen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grantPermissions && request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // Robolectric records permission requests but never answers them, so the result is
            // delivered here by hand to let the start continue.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idleFor(200);
        }
        return activity;
    }

    static boolean splashGone(MainActivity activity) {
        return activity.findViewById(R.id.splash).getVisibility() == View.GONE;
    }

    static int queuedSyncs() throws Exception {
        // Counts every item of the unique chain "sync_catalogs" in any state; get() blocks on the
        // WorkManager future.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("sync_catalogs").get().size();
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; otherwise the text of the latest AlertDialog's
        // message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartOfTheDayLoadsConfigurationAndShowsMainMenu() throws Exception {
        online();
        MainActivity activity = start(true);
        waitUntil(() -> splashGone(activity), 5000);

        DBAdapter dba = db();
        assertEquals("pedidos@pvm.test", dba.getParametro("sEmail"));
        assertEquals("3025", dba.getParametro("sEmailPort"));
        assertEquals("http://127.0.0.1:8089", dba.getParametro("sGetImgURL"));
        assertEquals("127.0.0.1", dba.getParametro("sFtpHost"));
        assertEquals("15", dba.getParametro("sCodigoCliente"));
        assertEquals("normal", dba.getParametro("sRolCliente"));
        assertNull("up to date: no update dialog", ShadowDialog.getLatestDialog());
        // The first start of the day queues three items in the sync chain.
        assertEquals(3, queuedSyncs());
        // That start clears the first-open flag, so another start the same day takes the short
        // path.
        assertFalse(SharedPreferenceUtils.getInstance(activity).isFirstOpenInDay());

        Button productos = activity.findViewById(R.id.btnProductos);
        assertEquals("Productos", productos.getText().toString());
        productos.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProductos.class.getName(), next.getComponent().getClassName());
        // Each start records the access time in the cloud data.
        assertTrue(readCloud().contains("fechaUltimoAcceso"));
    }

    @Test
    public void partlyGrantedPermissionsAreAskedForOnceAndADenialLetsTheStartGoOn() throws Exception {
        online();
        // With camera already granted, only the others are asked for. After a full denial,
        // assertSame shows no second request was made, and the splash still goes away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idleFor(200);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        waitUntil(() -> splashGone(activity), 5000);
    }

    @Test
    public void aTaskThatFinishesAtOnceHandsOnToTheNextOne() {
        TaskManager taskManager = new TaskManager();
        List<String> ran = new ArrayList<>();
        taskManager.add(() -> {
            ran.add("config");
            // The first task signals its end from inside its own run, before start returns. The
            // manager must still run the next task, so both appear in order.
            taskManager.taskListener.onFinished();
        });
        taskManager.add(() -> ran.add("start"));
        taskManager.start();
        assertEquals(Arrays.asList("config", "start"), ran);
    }

    @Test
    public void laterStartTheSameDayTakesTheShortPath() throws Exception {
        online();
        // An earlier start today, of this same version.
        SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setValue("current_version", "b66");
        // Storing the same version and today's first open makes this start a repeat: no permission
        // request and no sync queued.
        SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).updateFirstOpenInDay();
        MainActivity activity = start(false);
        waitUntil(() -> splashGone(activity), 5000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("pedidos@pvm.test", db().getParametro("sEmail"));
        assertEquals(0, queuedSyncs());
    }

    @Test
    public void orderCounterIsResetOnceAYear() throws Exception {
        online();
        DBAdapter dba = db();
        // A counter of 42 is reset to 1 by the first run of the year, which also stores the
        // current year in date_first_open_in_year.
        dba.createParametro("order_counter", "42");
        start(true);
        assertEquals("1", dba.getParametro("order_counter"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
                SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getStringValue("date_first_open_in_year", ""));

        dba.createParametro("order_counter", "7");
        // With the static isFirstRun cleared and the year already recorded, the second start
        // leaves the counter at 7.
        PVMApp.isFirstRun = false;
        start(true);
        assertEquals("7", dba.getParametro("order_counter"));
    }

    @Test
    public void signInGoesThroughLoginActivity() throws Exception {
        online();
        // With this cloud data (client "21", role "cash"), the start hands over to LoginActivity
        // and finishes MainActivity.
        writeCloud(cloud(false, "\"codigo\": \"21\", \"rol\": \"cash\"", "b66"));
        MainActivity main = start(true);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        email.setText("tienda15");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The email format is checked before any sign-in call, so "tienda15" fails at once.
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());

        email.setText("tienda15@pvm.test");
        password.setText("mala");
        activity.findViewById(R.id.btnSignIn).performClick();
        // idle lets the asynchronous sign-in result post back. A wrong password sets the field
        // error and keeps the activity open; the right one finishes it and restarts MainActivity.
        idle();
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(activity.isFinishing());

        password.setText("secreto");
        activity.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once signed in, the start loads client 21 and role cash and registers this device under
        // the user's dispositivos, keyed by the Android id.
        MainActivity signedIn = start(true);
        waitUntil(() -> splashGone(signedIn), 5000);
        assertEquals("21", db().getParametro("sCodigoCliente"));
        assertEquals("cash", db().getParametro("sRolCliente"));
        JsonObject devices = JsonParser.parseString(readCloud()).getAsJsonObject().getAsJsonObject("collections")
                .getAsJsonObject("users").getAsJsonObject(UID).getAsJsonObject("dispositivos");
        assertEquals(TestPVMApp.ANDROID_ID, devices.getAsJsonObject(TestPVMApp.ANDROID_ID).get("identificador").getAsString());
    }

    @Test
    public void userWithoutClientCodeGetsTheCloseAppMessage() throws Exception {
        online();
        writeCloud(cloud(true, "\"rol\": \"normal\"", "b66"));
        List<String> heard = new ArrayList<>();
        // For a user whose data has no codigo, updateAccess calls onError with CODE_NOT_DEFINED
        // and never onFinished. A later start shows that text in a dialog, and currentUser is not
        // written to the cloud data.
        Authentication.updateAccess(db(), new SimpleListener() {
            public void onFinished() { heard.add("onFinished"); }
            public void onError(String error) { heard.add(error); }
        });
        waitUntil(() -> !heard.isEmpty(), 5000);
        idleFor(200);
        assertEquals(Arrays.asList(CloudFirestoreData.CODE_NOT_DEFINED), heard);
        start(true);
        assertEquals(CloudFirestoreData.CODE_NOT_DEFINED, dialogMessage());
        assertFalse(readCloud().contains("currentUser"));
    }
}
