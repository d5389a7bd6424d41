/*
 * Checks the WorkManager chain "sync_catalogs", which downloads the catalogue and favourites from
 * an FTP server started per test in a temporary folder. Setup puts a caret-separated products file
 * and a semicolon-separated favourites file on that server, and fills the database with one older
 * product and the FTP parameters. Tests start the chain from ActivityImport or WorkManagerHelper,
 * poll chainFinished, then inspect the database and preferences. One test checks NetworkManager's
 * network callbacks while offline and then online.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.codibarres.ActivityImport;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.utils.Files;
import com.android.utils.NetworkManager;
import com.android.utils.SharedPreferenceUtils;
import com.android.utils.sync_config_resources.NotificationWorkerService;
import com.android.utils.sync_config_resources.WorkManagerHelper;
import com.ralvolin.gestionproductos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.List;

/** The catalogue sync chain of WorkManager, from the FTP server of sFtpHost. */
public class SyncTest extends AppTest {

    private FtpTestServer ftp;
    private DBAdapter dba;
    private Application app;

    @Before
    public void startFtp() throws Exception {
        online();
        app = RuntimeEnvironment.getApplication();
        ftp = new FtpTestServer(tmp.newFolder("ftp"));
        // Two products, both in family ACEITES; the first row carries two extra trailing fields.
        ftp.put("traspaso/traspaso.txt", "08420000000015^1^2001^Aceite de oliva 1L^12^U^ACEITES^OLIVA^5^40\n"
                + "08420000000022^1^2002^Vinagre^6^U^ACEITES^VINAGRE\n");
        // Rows are client;code. Only client 15's rows are kept, in file order, which gives 2002
        // then 2001.
        ftp.put("traspaso/productosfrecuentes.csv", "15;2002\n99;2001\n15;2001\n");
        dba = db();
        dba.createEAN("08410000000012", "Leche entera 1L", 12, "U", "LACTEOS", "LECHE", "1001", 1, 10, 80);
        dba.createParametro("sCodigoCliente", "15");
        dba.createParametro("sFtpHost", "127.0.0.1");
        dba.createParametro("sFtpUser", "pvm");
        dba.createParametro("sFtpPwd", "pvm");
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    private boolean chainFinished() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_catalogs").get();
            // The chain counts as done only when it has items and all of them are succeeded,
            // failed or cancelled. An empty list or a failed lookup reads as not done, so polling
            // goes on.
            return !infos.isEmpty() && infos.stream().allMatch(i -> i.getState().isFinished());
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void descargarReplacesCatalogueAndFavouritesAndNotifiesTheEnd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityImport activity = Robolectric.buildActivity(ActivityImport.class).setup().get();
        activity.findViewById(R.id.btnDownload).performClick();
        waitUntil(this::chainFinished, 20000);

        // The download replaces the catalogue, so the product added in setup is gone.
        assertEquals(0, dba.findEAN("08410000000012").getCount());
        assertEquals(1, dba.findEAN("08420000000015").getCount());
        assertEquals(2, dba.findProducts("ACEITES", null, null, null).size());
        assertEquals(List.of("2002", "2001"), SharedPreferenceUtils.getInstance(app).getList("favoritos"));

        Intent service = shadowOf(app).getNextStartedService();
        // Other started services, such as WorkManager's own, are skipped until the notification
        // service turns up.
        while (!NotificationWorkerService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService(); // WorkManager's own foreground service
        }
        Robolectric.buildService(NotificationWorkerService.class, service).create().startCommand(0, 1);
        // Handling that service posts notification 2 with the completion text and clears
        // is_downloaded_file.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Importación completada", shadowOf(done).getContentText());
        assertFalse(SharedPreferenceUtils.getInstance(app).getBoolanValue("is_downloaded_file", false));
    }

    @Test
    public void oneCellularRequestWhileOfflineReleasedOnceOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Empty capabilities make the active network count as having no internet. Three calls then
        // add only one callback, and one call once online removes it.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        int before = shadowOf(cm).getNetworkCallbacks().size();
        for (int i = 0; i < 3; i++) NetworkManager.getInstance().setNetworkWithInternet();
        assertEquals(before + 1, shadowOf(cm).getNetworkCallbacks().size());
        online();
        NetworkManager.getInstance().setNetworkWithInternet();
        assertEquals(before, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void unchangedRemoteFileIsNotDownloadedAgainUnlessForced() throws Exception {
        WorkManagerHelper.launchSyncArticlesWork(app);
        waitUntil(this::chainFinished, 20000);
        assertEquals(1, dba.findEAN("08420000000015").getCount());

        dba.deleteEANs();
        // A file not yet imported stays as it is when the remote one has not changed.
        File pending = new File(Files.getDirectoryMain(app), "traspaso.txt");
        java.nio.file.Files.write(pending.toPath(), "pendiente".getBytes());
        WorkManagerHelper.launchSyncArticlesWork(app);
        waitUntil(this::chainFinished, 20000);
        assertEquals(0, dba.findEAN("08420000000015").getCount());
        assertEquals("pendiente", new String(java.nio.file.Files.readAllBytes(pending.toPath())));

        // Passing true forces the download despite the unchanged remote file.
        WorkManagerHelper.launchSyncArticlesWork(app, true);
        waitUntil(this::chainFinished, 20000);
        assertTrue(dba.findEAN("08420000000015").getCount() == 1);
    }
}
