/*
 * Before every test, freshApp drops the app's static singletons and resets the startup flag. It
 * also marks external storage as mounted and points StubCloudFile at a new JSON cloud file, which
 * holds a signed-in user and the installed version b66 as the newest. Tests then change that file
 * with writeCloud and cloud, and build databases with db and catalogue. They drive the main looper
 * with idle, idleFor and waitUntil while work runs on other threads.
 */
package com.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;

import com.android.codibarres_ddbb.CloudFirestoreData;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.DataBaseHelper;
import com.android.utils.SharedPreferenceUtils;
import com.google.firebase.StubCloudFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test gets a fresh app (the app's singletons are dropped, since
 * Robolectric keeps static fields between tests) and its own cloud file for the Firebase stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The one account's user ID, used as the key of its user document and as currentUser.
     */
    public static final String UID = "uid-tienda-15";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File cloudFile;

    @Before
    public void freshApp() throws Exception {
        // Without this, an instance built in an earlier test would keep pointing at that test's
        // database, preferences or cloud data.
        clearStatic(DataBaseHelper.class, "instance");
        clearStatic(SharedPreferenceUtils.class, "mSharedPreferenceUtils");
        clearStatic(CloudFirestoreData.class, "theInstance");
        PVMApp.isFirstRun = false;
        // A mounted state makes ExternalStorage.havePermissionStorageWritable return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cloudFile = tmp.newFile("cloud.json");
        // StubCloudFile takes its path from this property, so it must be set before anything reads
        // the cloud.
        System.setProperty(StubCloudFile.PATH_PROPERTY, cloudFile.getPath());
        // The default cloud is signed in, with client code 15 and role normal. It has no version
        // newer than b66, the installed one.
        writeCloud(cloud(true, "\"codigo\": \"15\", \"rol\": \"normal\"", "b66"));
    }

    /**
     * Works on private static fields through reflection; a wrong name throws NoSuchFieldException
     * and fails the test.
     */
    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void writeCloud(String json) throws Exception {
        // Replaces the whole file in UTF-8, so a test can change the cloud state between its
        // steps.
        Files.write(cloudFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected String readCloud() throws Exception {
        return new String(Files.readAllBytes(cloudFile.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A cloud with one account, its user document (userFields, or none when null), the app
     * configuration with every host on this machine, and the versions b66 (valid, the installed
     * one) and newer (valid, or invalid with no newer version when newerVersion is null).
     */
    protected static String cloud(boolean signedIn, String userFields, String newerVersion) {
        // userFields is pasted after a comma as JSON members, so it must hold at least one member,
        // such as "\"codigo\": \"15\"".
        String users = userFields == null ? "" : "\"" + UID + "\": {\"email\": \"tienda15@pvm.test\", \"dispositivos\": {}, " + userFields + "}";
        // Passing b66 adds no entry, so that cloud lists only b65 and b66, with b66 the newest.
        String newer = newerVersion == null || newerVersion.equals("b66") ? "" : ", \"" + newerVersion
                + "\": {\"id\": \"" + newerVersion + "\", \"valid\": true, \"apkFilename\": \"pvm-" + newerVersion + ".apk\", "
                + "\"pubDate\": {\"__timestamp__\": \"2026-06-01T08:00:00Z\"}}";
        // The mail, FTP and image hosts all point at this machine, and the FTP account and import
        // folder match FtpTestServer.
        return "{\"accounts\": [{\"uid\": \"" + UID + "\", \"email\": \"tienda15@pvm.test\", \"password\": \"secreto\"}],"
                + (signedIn ? "\"currentUser\": \"" + UID + "\"," : "")
                + "\"collections\": {"
                + "\"versions\": {\"b65\": {\"id\": \"b65\", \"valid\": true, \"apkFilename\": \"pvm-b65.apk\", \"pubDate\": {\"__timestamp__\": \"2025-09-01T08:00:00Z\"}},"
                + "\"b66\": {\"id\": \"b66\", \"valid\": true, \"apkFilename\": \"pvm-b66.apk\", \"pubDate\": {\"__timestamp__\": \"2026-01-10T08:00:00Z\"}}"
                + newer + "},"
                + "\"users\": {" + users + "},"
                + "\"app-config\": {\"params\": {\"email-dest2\": \"pedidos@pvm.test\", \"email-from\": \"app@pvm.test\", "
                + "\"email-from-name\": \"Pedido Via Movil\", \"email-host\": \"127.0.0.1\", \"email-port\": 3025, \"email-pwd\": \"\", "
                + "\"email-subject\": \"Pedido\", \"getimg-url\": \"http://127.0.0.1:8089\"},"
                + "\"ftp\": {\"host\": \"127.0.0.1\", \"user\": \"pvm\", \"pwd\": \"pvm\", \"import-folder\": \"/traspaso\"}}}}";
    }

    protected static DBAdapter db() {
        // Each call opens a new adapter on the test application's database.
        return new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /** The catalogue of the tests: milk by units, 12 a box; cheese by weight; water in a second EAN. */
    protected static DBAdapter catalogue() {
        DBAdapter dba = db();
        dba.createEAN("08410000000012", "Leche entera 1L", 12, "U", "LACTEOS", "LECHE", "1001", 1, 10, 80);
        dba.createEAN("08410000000029", "Queso curado", 1, "K", "LACTEOS", "QUESO", "1002", 1, 0, 0);
        dba.createEAN("08410000000036", "Agua 1,5L", 6, "U", "BEBIDAS", "AGUA", "1003", 1, 0, 0);
        dba.createEAN("08410000000043", "Agua 1,5L pack", 6, "U", "BEBIDAS", "AGUA", "1003", 6, 0, 0);
        // Client code 15, the same as in the default user document; images are switched off.
        dba.createParametro("sCodigoCliente", "15");
        dba.createParametro("bMostrarImagenes", "false");
        return dba;
    }

    /** A validated Internet connection, as NetworkManager asks for. */
    protected static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the active network gets these capabilities, so its INTERNET and VALIDATED flags are
        // what the app sees.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the main looper's clock forward, running the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    protected static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The timeout is measured in wall-clock time, while each round also advances the looper by
        // 50 ms. With 5000 ms, the loop gives up after about 5 s of real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the first round, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            idleFor(50);
            // The pause lets background threads make progress before the looper runs again.
            Thread.sleep(20);
        }
    }
}
