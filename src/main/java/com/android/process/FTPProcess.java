/*
 * Downloads a single file from an FTP server whose host and login are read from the DBAdapter
 * parameter table, and saves it in the app's main directory. Each static entry point creates a new
 * instance and starts a background thread that switches to the internet network and calls
 * downloadFileProcess with a remote directory and a file name. Unless the download is forced, it
 * is skipped when the remote file timestamp equals the one stored in shared preferences after the
 * last successful download. Results reach the caller only through the FileProgressListener:
 * progress percentages, onFinished with the file or with null, or onError.
 */
package com.android.process;

import android.content.Context;
import android.util.Log;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.model.Version;
import com.android.utils.Files;
import com.android.utils.NetworkManager;
import com.android.utils.NotificationHelper;
import com.android.utils.SharedPreferenceUtils;
import com.android.views.listeners.FileProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPProcess {
    /**
     * These are preference key prefixes; the file name is appended, so each downloaded file keeps
     * its own last-download time and remote timestamp.
     */
    public static final String LAST_DOWNLOAD = "last_download_";
    public static final String REMOTE_FILE_TIME = "remote_file_time_";

    private static final String TAG = "FTPProcess";
    private final FileProgressListener theProgressListener;
    CopyStreamAdapter streamListener;
    private Context appContext;
    /**
     * The progress callback of one transfer uses these to drop repeated percentages and to allow
     * at most one update per 100 ms; each entry point makes a new instance, so both start at -1
     * for every download.
     */
    private long lastPercent = -1, lastUpdate = -1;

    FTPProcess(Context appContext, FileProgressListener theProgressListener) {
        this.theProgressListener = theProgressListener;
        this.appContext = appContext;
    }

    /**
     * When the version has no APK file name nothing happens and no listener callback fires. APK
     * downloads are always forced, so a stored timestamp never skips them.
     */
    public static void launchUpdate(Version v, Context appContext,
                                    FileProgressListener theProgressListener) {
        FTPProcess ftpProcess = new FTPProcess(appContext, theProgressListener);
        if (v.apkFilename != null)
            ftpProcess.downloadAPK(v.apkFilename);
    }

    public static void downloadArticles(Context appContext,
                                        FileProgressListener theProgressListener) {
        FTPProcess ftpProcess = new FTPProcess(appContext, theProgressListener);
        ftpProcess.downloadArticles(false);
    }

    public static void forceDownloadArticles(Context appContext,
                                             FileProgressListener theProgressListener) {
        FTPProcess ftpProcess = new FTPProcess(appContext, theProgressListener);
        ftpProcess.downloadArticles(true);
    }

    public static void downloadFrequentArticles(Context appContext,
                                                FileProgressListener theProgressListener) {
        FTPProcess ftpProcess = new FTPProcess(appContext, theProgressListener);
        ftpProcess.downloadFrequentArticles(false);
    }

    public static void forceDownloadFrequentArticles(Context appContext,
                                                     FileProgressListener theProgressListener) {
        FTPProcess ftpProcess = new FTPProcess(appContext, theProgressListener);
        ftpProcess.downloadFrequentArticles(true);
    }

    /**
     * Runs on a plain new thread, so listener callbacks arrive off the calling thread.
     */
    void downloadAPK(final String apkFilename) {
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().setNetworkWithInternet();
                downloadAPKProcess(apkFilename);
            }
        }.start();
    }

    void downloadArticles(final boolean force) {
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().setNetworkWithInternet();
                downloadArticlesProcess(force);
            }
        }.start();
    }

    void downloadFrequentArticles(final boolean force) {
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().setNetworkWithInternet();
                downloadFrequentArticlesProcess(force);
            }
        }.start();
    }

    private void downloadAPKProcess(String apkFilename) {
        downloadFileProcess("apk", apkFilename, true, false);
    }

    private void downloadArticlesProcess(boolean force) {
        downloadFileProcess("traspaso", "traspaso.txt", force, false);
    }

    private void downloadFrequentArticlesProcess(boolean force) {
        downloadFileProcess("traspaso", "productosfrecuentes.csv", force, false);
    }

    /**
     * Returns nothing: every outcome, including early exits, goes to theProgressListener, and the
     * finally block always disconnects the client. The showNotification flag gates all
     * NotificationHelper calls.
     */
    private void downloadFileProcess(String directory, String filename, boolean forceDownload, boolean showNotification) {
        String host, user, pwd;
        DBAdapter dba = new DBAdapter(appContext);
        dba.open();
        host = dba.getParametro("sFtpHost");
        user = dba.getParametro("sFtpUser");
        pwd = dba.getParametro("sFtpPwd");
        dba.close();
        FTPClient client = new FTPClient();
        BufferedOutputStream outputStream = null;
        try {
            client.connect(host, FTP.DEFAULT_PORT);
            // The login result is only logged; the reply-code check that follows decides whether
            // to change to /directory/ and set binary and passive mode.
            boolean isFTPConnected=client.login(user, pwd);
            Log.e("isFTPConnected",String.valueOf(isFTPConnected));
            if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                client.changeWorkingDirectory("/" + directory + "/");
                client.setFileType(FTP.BINARY_FILE_TYPE);
                client.enterLocalPassiveMode();
                FTPFile[] ff = client.listFiles();
                Log.e("Size",String.valueOf(ff.length));
            }
            try {
                File localFile = new File(Files.getDirectoryMain(appContext), filename);
                FTPFile[] ftpFiles;
                long ftpFileSize;
                long ftpFileTime;
                boolean downloadOk;
                client.setFileType(FTP.BINARY_FILE_TYPE);
                // The listing must contain exactly one regular file named filename; no match,
                // several matches or a directory all end in onError without touching the local
                // file.
                ftpFiles = client.listFiles(filename);
                if (ftpFiles.length == 1 && ftpFiles[0].isFile()) {
                    ftpFileSize = ftpFiles[0].getSize();
                    ftpFileTime = ftpFiles[0].getTimestamp().getTimeInMillis();
                } else {
                    theProgressListener.onError("Nueva versión no encontrada");
                    return;
                }
                if (!forceDownload) {
                    // The stored value defaults to 0, so the first download of a file always goes
                    // ahead unless the server reports a zero timestamp. An unchanged file still
                    // calls onFinished, with null instead of a File.
                    if (SharedPreferenceUtils.getInstance(appContext).getLongValue(REMOTE_FILE_TIME + filename, 0) == ftpFileTime) {
                        Log.d(TAG, "Fichero no ha cambiado");
                        theProgressListener.onFinished(null);
                        return;
                    }
                }

                if (showNotification) {
                    NotificationHelper.setupNotification(appContext);
                    NotificationHelper.setNotificationArticlesStart(appContext);
                }

                Log.i(TAG, "File size = " + ftpFileSize);
                client.setCopyStreamListener(streamListener = new CopyStreamAdapter() {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred,
                                                 int bytesTransferred, long streamSize) {
                        // Progress is computed only when the running total is a multiple of 1024
                        // bytes. Example: 512000 of 1024000 bytes gives 512000*100/1024000 = 50
                        // percent.
                        if (totalBytesTransferred%1024==0) {
                            int percent = (int) (totalBytesTransferred * 100 / ftpFileSize);
                            // lastPercent is updated even when the 100 ms throttle suppresses the
                            // callback, so a suppressed percentage is never sent later.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                if (System.currentTimeMillis() > lastUpdate + 100) {
                                    theProgressListener.onProgressUpdate(percent);
                                    if (showNotification) {
                                        NotificationHelper.setNotificationArticlesProgress(appContext, percent);
                                    }
                                    lastUpdate = System.currentTimeMillis();
                                }
                            }
                        }

                        if (totalBytesTransferred == ftpFileSize) {
                            System.out.println("100% transfered");
                            removeCopyStreamListener(streamListener);
                        }
                    }
                });
                // The local file is replaced only once the remote one is known to be new.
                if (localFile.exists()) {
                    localFile.delete();
                }
                outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
                // retrieveFile writes into the newly created local file; a false result is turned
                // into an IOException so that it follows the same cleanup and onError path as
                // other failures.
                downloadOk = client.retrieveFile(filename, outputStream);
                if (downloadOk) {
                    Log.d(TAG, "Fichero descargado");
                    // Both values are saved only after a successful transfer, so after an
                    // interrupted download the next run fetches the file again even without force.
                    SharedPreferenceUtils.getInstance(appContext).setValue(LAST_DOWNLOAD + filename, System.currentTimeMillis());
                    SharedPreferenceUtils.getInstance(appContext).setValue(REMOTE_FILE_TIME + filename, ftpFileTime);
                } else {
                    Log.d(TAG, "Error descargando fichero");
                    throw new IOException("Error descargando fichero");
                }
                // The stream is closed before onFinished so that buffered bytes reach the file
                // before the listener sees it.
                outputStream.close();
                theProgressListener.onFinished(localFile);
                if (showNotification) {
                    NotificationHelper.setNotificationEnd(appContext);
                }
            } catch (Exception e) {
                // Failures after connecting close the partial output stream and report a download
                // error.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
                theProgressListener.onError("Error descargando fichero");
            }
        } catch (Exception e) {
            // Exceptions from connecting, logging in or the first directory setup end up here and
            // are reported as an unknown error.
            Log.e("Error: ", e.getMessage());
            theProgressListener.onError("Error desconocido");
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
