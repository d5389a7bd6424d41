/*
 * Robolectric tests of the version check at start-up and of the update dialog it can show. Each
 * test writes cloud data with the inherited writeCloud and cloud helpers and starts MainActivity
 * through StartTest.start. It then drives the latest AlertDialog. A fresh FTP test server, rooted
 * in a temporary folder, is started before each test and stopped after it, and it serves the APK
 * that the update downloads. The last test calls VersionStatus.getFromVersions directly with lists
 * of hand-built versions.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.codibarres.MainActivity;
import com.android.model.Version;
import com.android.model.VersionStatus;
import com.android.utils.Files;
import com.ralvolin.gestionproductos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/** Version check at the start and the app update it offers, downloaded by FTP. */
public class VersionUpdateTest extends AppTest {

    /**
     * One server per test, with its root in a new folder under tmp.
     */
    private FtpTestServer ftp;

    @Before
    public void startFtp() throws Exception {
        online();
        ftp = new FtpTestServer(tmp.newFolder("ftp"));
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    /**
     * The latest shown dialog, which is the version question or the error that follows it. The
     * cast fails if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog updateDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        writeCloud(cloud(true, "\"codigo\": \"15\", \"rol\": \"normal\"", "b67"));
        // The file is put where the download looks for version b67: apk/pvm-b67.apk.
        ftp.put("apk/pvm-b67.apk", "APK b67");
        MainActivity main = StartTest.start(true);
        AlertDialog dialog = updateDialog();
        assertTrue(StartTest.dialogMessage().contains("b67"));
        // A visible negative button means the update can still be declined.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Yes, the progress view inside the same dialog is shown while the download runs.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress).getVisibility());
        // The activity finishes once the download is done and the installer is started; the wait
        // lasts up to 10 s.
        waitUntil(main::isFinishing, 10000);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI through the FileProvider authority rather than a file
        // path. This relies on the providers that TestPVMApp attaches.
        assertEquals("content://com.ralvolin.gestionproductos.fileprovider/pedidoViaMovil/pvm-b67.apk", install.getData().toString());
        File apk = new File(Files.getDirectoryMain(main), "pvm-b67.apk");
        // The downloaded file must match what the server holds, byte for byte.
        assertEquals("APK b67", new String(java.nio.file.Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void missingFileOnTheServerShowsTheErrorAndTheStartGoesOn() throws Exception {
        // No file is put on the server, so the download of b67 fails.
        writeCloud(cloud(true, "\"codigo\": \"15\", \"rol\": \"normal\"", "b67"));
        MainActivity main = StartTest.start(true);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Nueva versión no encontrada".equals(StartTest.dialogMessage()), 10000);
        // Accepting the error dialog lets the start-up continue instead of finishing the activity.
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> StartTest.splashGone(main), 5000);
        assertTrue(!main.isFinishing());
    }

    @Test
    public void invalidInstalledVersionMakesTheUpdateMandatory() throws Exception {
        // Only the valid flag of b66, the installed version, is switched to false in the cloud
        // data.
        writeCloud(cloud(true, "\"codigo\": \"15\", \"rol\": \"normal\"", "b67")
                .replace("\"b66\": {\"id\": \"b66\", \"valid\": true", "\"b66\": {\"id\": \"b66\", \"valid\": false"));
        StartTest.start(true);
        assertTrue(StartTest.dialogMessage().contains(RuntimeEnvironment.getApplication().getString(R.string.updatedMandatory)));
        // The negative button is hidden, so the user cannot decline.
        assertNotEquals(View.VISIBLE, updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * day counts days since the epoch; for example, day 2 gives 2 × 86,400,000 ms, so higher days
     * are newer.
     */
    private static Version version(String id, boolean valid, long day) {
        Version v = new Version();
        v.id = id;
        v.valid = valid;
        v.pubDate = new com.google.firebase.Timestamp(new Date(day * 86_400_000L));
        return v;
    }

    @Test
    public void versionStatusBranches() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Version b65 = version("b65", true, 1), b66 = version("b66", true, 2), b67 = version("b67", true, 3);
        // The installed version, b66, is missing from the list, so the newer b67 is not offered.
        assertEquals(VersionStatus.UPDATED, VersionStatus.getFromVersions(context, Arrays.asList(b65, b67)).updateStatus);
        // b66 is itself the newest version, so no update is offered.
        assertEquals(VersionStatus.UPDATED, VersionStatus.getFromVersions(context, Arrays.asList(b65, b66)).updateStatus);
        // b67 is newer than the installed b66 and valid, so it is offered.
        assertEquals(VersionStatus.NEW_VERSION_AVAILABLE, VersionStatus.getFromVersions(context, Arrays.asList(b65, b66, b67)).updateStatus);
        // The newest version may come first in the list.
        assertEquals(VersionStatus.NEW_VERSION_AVAILABLE, VersionStatus.getFromVersions(context, Arrays.asList(b67, b66)).updateStatus);
        // An invalid newer version is not offered.
        assertEquals(VersionStatus.UPDATED, VersionStatus.getFromVersions(context, Arrays.asList(b65, b66, version("b67", false, 3))).updateStatus);
        // The installed version becomes invalid, which turns the offer into a mandatory update.
        b66.valid = false;
        assertEquals(VersionStatus.UPDATE_MANDATORY, VersionStatus.getFromVersions(context, Arrays.asList(b65, b66, b67)).updateStatus);
    }
}
