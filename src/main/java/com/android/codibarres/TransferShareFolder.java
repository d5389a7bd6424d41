/*
 * Uploads files to an SMB network share through the smbj library, running each attempt on a
 * single-thread executor and waiting at most ten seconds for it. testConnection checks that the
 * host answers, then copies a bundled asset into the external cache directory. It uploads that
 * copy with the given settings and deletes it, then reports success to the listener, or failure
 * with a Spanish error message. The public transferFile(Context, File) reads the host, user,
 * password, domain and share name from the stored parameters in DBAdapter, uploads a file supplied
 * by the caller and returns a boolean. Both delegate to the private transferFile, which connects,
 * authenticates, opens the share and streams the file, replacing any file of the same name.
 */
package com.android.codibarres;

import android.content.Context;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.views.listeners.SimpleListener;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TransferShareFolder {

    /**
     * Blocks the calling thread for up to ten seconds while the worker runs; the listener is
     * invoked from the calling thread, not from the worker.
     */
    static void testConnection(final Context context,
                               final String serverSource,
                               final String user,
                               final String pass,
                               final String domain,
                               final String destinationPath, SimpleListener listener) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The worker returns an empty string for success and a message for failure, so one
            // String carries both the outcome and the reason.
            Future<String> future = executor.submit(() -> {
                try {
                    if (verifyConnectionHost(serverSource)) {
                        // A bundled asset serves as the test payload; the result is null when
                        // copying it failed.
                        File file = copyAssetFileToTmp(context, "YYMMDD-00000-001.pdf");
                        if (file != null && file.exists()) {
                            if (transferFile(file, serverSource, user, pass, domain, destinationPath)) {
                                file.delete();
                                return "";
                            } else {
                                file.delete();
                                return "Error al enviar el archivo";
                            }
                        }
                        // Reached when the copied file is missing; any leftover copy is removed
                        // before the failure is reported.
                        if (file != null) file.delete();
                        return "Error al enviar el archivo";
                    } else {
                        return "Conexión rechazada. No se encuentra el servidor remoto";
                    }
                } catch (IOException ioex) {
                    return parseError(ioex);
                }
            });
            try {
                // A timeout, an interrupted wait or an exception thrown inside the worker lands in
                // the catch below and is passed through parseError.
                String result = future.get(10, TimeUnit.SECONDS);
                if (result.isEmpty())
                    listener.onFinished();
                else
                    listener.onError(result);
            } catch (Exception ioex) {
                listener.onError(parseError(ioex));
            } finally {
                // shutdownNow interrupts a worker that is still running after the timeout, so a
                // stalled upload is abandoned rather than left blocking the executor.
                executor.shutdownNow();
            }
        } catch (Exception ioex) {
            listener.onError(parseError(ioex));
        }
    }

    /**
     * Name-resolution failures are IOExceptions too, so an unknown host yields false just like one
     * that does not answer within 5000 ms.
     */
    private static boolean verifyConnectionHost(String host) {
        try {
            return InetAddress.getByName(host).isReachable(5000);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches substrings in order and the first match wins: "Connection refused", then
     * "Authentication", then "not connect". For example, "Could not connect to share" selects the
     * folder-name message. A null message, or one that matches none of them, keeps the generic
     * unknown-error text.
     */
    private static String parseError(Exception ioex) {
        String error = "Error desconocido en la conexión";
        String originalMessage = ioex.getMessage();
        if (originalMessage == null) {
            return error;
        }
        if (originalMessage.contains("Connection refused")) {
            error = "Conexión rechazada. No se encuentra el servidor remoto";
        } else if (originalMessage.contains("Authentication")) {
            error = "Conexión rechazada.. Puede que las credenciales sean incorrectas";
        } else if (originalMessage.contains("not connect")) {
            error = "Conexión rechazada. Puede que el nombre de la carpeta sea incorrecta";
        }
        return error;
    }

    /**
     * Runs synchronously with a ten-second limit; a null or missing file, any exception or a
     * timeout all return false, without a reason.
     */
    static boolean transferFile(Context context, File file) {
        DBAdapter db = new DBAdapter(context);
        // The database is closed before the upload starts, so it is not held open during network
        // I/O.
        db.open();
        String serverSource = db.getParametro("shareFolderHost");
        final String user = db.getParametro("shareFolderUser");
        final String pass = db.getParametro("shareFolderPassword");
        final String domain = db.getParametro("shareFolderDomain");
        final String destinationPath = db.getParametro("shareFolderName");
        db.close();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> future = executor.submit(() -> {
                try {
                    if (file != null && file.exists()) {
                        // This call resolves to the private six-argument overload, not back to
                        // this method.
                        return transferFile(file, serverSource, user, pass, domain, destinationPath);
                    }
                } catch (IOException ioex) {
                    return false;
                }
                return false;
            });
            try {
                return future.get(10, TimeUnit.SECONDS);
            } catch (Exception ioex) {

                return false;
            } finally {
                executor.shutdownNow();
            }
        } catch (Exception ioex) {
            return false;
        }

    }

    private static boolean transferFile(File file, String serverSource, String user, String pass, String domain, String destinationPath) throws IOException {
        // Connect and socket read timeouts are both 5 seconds, so a single stalled step can fail
        // inside the outer ten-second wait.
        final SmbConfig config = SmbConfig.builder().withTimeout(5, TimeUnit.SECONDS).withSoTimeout(5, TimeUnit.SECONDS).build();
        try (SMBClient client = new SMBClient(config)) {
            String fileName = file.getName();

            Connection connection = client.connect(serverSource);
            AuthenticationContext ac = new AuthenticationContext(user, pass.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            // destinationPath is used as the share name, and the file is created at the root of
            // that share under the local file's name.
            try (DiskShare share = (DiskShare) session.connectShare(destinationPath)) {

                // Crear el archivo en el disco compartido
                try (OutputStream os = share.openFile(
                        fileName,
                        EnumSet.of(AccessMask.GENERIC_WRITE),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        null
                ).getOutputStream()) {
                    // Abrir el archivo local
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // Escribir los datos del archivo local al archivo en el servidor
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // Copies in 4096-byte chunks: a 10,000-byte file is read as 4096, 4096 and
                        // 1808 bytes, and the next read returns -1.
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
        // Reached only when every step succeeded; any failure throws instead of returning false.
        return true;
    }

    /**
     * Copies the asset of the given name into the external cache directory under the same name,
     * returning null on any IOException, such as a missing asset or an unwritable directory.
     */
    public static File copyAssetFileToTmp(Context context, String name) {
        byte[] buffer = new byte[1024];
        try {
            File file = new File(context.getExternalCacheDir(), name);
            // FileOutputStream truncates an existing file, so an earlier copy of the same name is
            // overwritten.
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(file)) {
                int read = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

            return file;
        } catch (IOException ioex) {

        }
        return null;
    }
}
