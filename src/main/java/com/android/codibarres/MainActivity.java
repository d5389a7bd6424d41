/*
 * Serves as the launcher screen: it wires five buttons to the other screens and, on the first
 * creation in the process, runs a startup workflow behind a splash view. The workflow is a queue
 * of tasks in a TaskManager: fetch configuration through CloudFirestoreData, check app versions,
 * then hide the splash. Which version check runs depends on the first-open-in-day record in
 * SharedPreferenceUtils. Both paths require a logged-in user. When isFirstOpenInDay is true, the
 * workflow also asks for storage, camera and notification permissions, and the permission callback
 * reruns it. One DBAdapter, opened in onCreate, is shared by every step.
 */
package com.android.codibarres;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.PVMApp;
import com.android.codibarres_ddbb.CloudFirestoreData;
import com.android.codibarres_ddbb.DBAdapter;
import com.android.services.Authentication;
import com.android.utils.MyDialogs;
import com.android.utils.NetworkManager;
import com.android.utils.SharedPreferenceUtils;
import com.android.utils.Task;
import com.android.utils.TaskManager;
import com.android.utils.sync_config_resources.WorkManagerHelper;
import com.android.views.listeners.InstallApkListener;
import com.android.views.listeners.SimpleListener;
import com.ralvolin.gestionproductos.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 3;
    private DBAdapter dba;
    private View splash;
    private TextView splashText;
    /**
     * SharedPreferences key holding the versionName seen at the last startup; onCreate compares it
     * with the installed one to detect a new build.
     */
    private static final String CURRENT_VERSION = "current_version";
    /**
     * Set once the permission dialog returns a non-empty result. From then on initWorkflow goes on
     * without checking or requesting permissions again.
     */
    private boolean permissionsAnswered;

    /**
     * Queue of startup steps; each step either passes taskManager.taskListener to an asynchronous
     * call or calls its onFinished itself to report that it is done.
     */
    TaskManager taskManager = new TaskManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Authentication.init();

        // Opened here and left open, because every startup task, checkAuthentication and
        // resetCounterOrders use this adapter.
        dba = new DBAdapter(getApplicationContext());
        dba.open();
        setTitle(getResources().getText(com.androidnetworking.R.string.app_name) + " - " + PVMApp.version);

        // Parses a fixed end date. Once the current date is after it, the process exits before any
        // button is wired.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date dateFin = null;
        try {
            dateFin = sdf.parse("30/12/2099");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Date dateNow = new Date();
        if (dateNow.after(dateFin)) {
            System.exit(1);
            return;
        }

        Button productos = findViewById(R.id.btnProductos);
        Button config = findViewById(R.id.btnBBDD);
        Button catalogo = findViewById(R.id.btnCatalogo);
        Button acercaDe = findViewById(R.id.btnAcercaDe);
        Button btnProductosFrecuentes = findViewById(R.id.btnProductosFrecuentes);

        splashText = findViewById(R.id.splashText);
        splash = findViewById(R.id.splash);

        // Every button starts its screen with a fade transition; only the help screen also gets
        // the extra nameOfActivity set to main.
        acercaDe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityHelp.class);
                intent.putExtra("nameOfActivity", "main");
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        productos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityProductos.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, ActivityBBDD.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        catalogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityCatalogo.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        btnProductosFrecuentes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityFrequentProducts.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        // PVMApp.isFirstRun is false only until this line sets it. So the network check, update
        // detection and workflow run on the first creation, and while it stays true later
        // creations only hide the splash.
        if (!PVMApp.isFirstRun) {
            PVMApp.isFirstRun = true;

            // A missing connection only shows a message; the update check and the workflow below
            // still run.
            if (!NetworkManager.getInstance().hasInternetConnection()) {
                MyDialogs.showMessage(this, 0, getResources().getString(R.string.errorInternet));
            }

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                String versionName = packageInfo.versionName;
                String currentVersion = SharedPreferenceUtils.getInstance(this).getStringValue(CURRENT_VERSION, "");
                // Example: a fresh install reads "" and a newly updated build reads the previous
                // versionName, so both store the new name and drop the cached download and
                // remote-time entries for traspaso.txt and productosfrecuentes.csv, plus the
                // first-open-in-day record.
                if (!currentVersion.equals(versionName)) {
                    SharedPreferenceUtils.getInstance(this).setValue(CURRENT_VERSION, versionName);
                    SharedPreferenceUtils.getInstance(this).removeKey("last_download_traspaso.txt");
                    SharedPreferenceUtils.getInstance(this).removeKey("remote_file_time_traspaso.txt");
                    SharedPreferenceUtils.getInstance(this).removeKey("last_download_productosfrecuentes.csv");
                    SharedPreferenceUtils.getInstance(this).removeKey("remote_file_time_productosfrecuentes.csv");
                    SharedPreferenceUtils.getInstance(this).removeFirstOpenInDay();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            initWorkflow();
        } else {
            hideSplash();
        }
    }

    /**
     * Posts to the UI thread, so task code and listener callbacks may call it whatever thread they
     * run on.
     */
    private void setStatus(String status) {
        runOnUiThread(() -> splashText.setText(status));
    }

    /**
     * Also posted to the UI thread; it is called from tasks, from initWorkflow and from onCreate.
     */
    private void hideSplash() {
        runOnUiThread(() -> splash.setVisibility(View.GONE));
    }

    /**
     * Queues two configuration fetches, the config parameters and then the FTP settings. Each
     * hands taskManager.taskListener to the Firestore call so that call can report completion.
     */
    private void addTaskConfig(CloudFirestoreData fb_BBDD) {
        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("Obteniendo configuración...");
                fb_BBDD.fb_getConfigParams(dba, taskManager.taskListener);
            }
        });

        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("Obteniendo configuración...");
                fb_BBDD.fb_getConfigFtp(dba, taskManager.taskListener);
            }
        });
    }

    /**
     * Full version check used when isFirstOpenInDay is true. onInstall finishes the activity.
     * onCancel starts the article sync work and queues the start task that records the day's first
     * open. Only then does it call onFinished, so that task is already queued when this step
     * reports done.
     */
    private void addTaskVersions(CloudFirestoreData fb_BBDD) {
        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("Comprobando versiones...");
                fb_BBDD.checkVersions(MainActivity.this, new InstallApkListener() {
                    @Override
                    public void onInstall() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        WorkManagerHelper.launchSyncArticlesWork(MainActivity.this);
                        addTaskStartAppFirstOpenInDay();
                        taskManager.taskListener.onFinished();
                    }
                });
            }
        });
    }

    /**
     * Version check used on the other path. onCancel only reports the step finished: it starts no
     * sync work and writes no first-open record.
     */
    private void addTaskCheckVersionsIfMandatory(CloudFirestoreData fb_BBDD) {
        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("Comprobando versiones...");
                fb_BBDD.checkVersionsIfMandatory(MainActivity.this, new InstallApkListener() {
                    @Override
                    public void onInstall() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        taskManager.taskListener.onFinished();
                    }
                });
            }
        });
    }

    /**
     * Last step of the first-open path. It hides the splash and reports done, then calls
     * updateFirstOpenInDay.
     */
    private void addTaskStartAppFirstOpenInDay() {
        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("iniciando App...");
                hideSplash();
                taskManager.taskListener.onFinished();
                SharedPreferenceUtils.getInstance(MainActivity.this).updateFirstOpenInDay();
            }
        });
    }

    /**
     * Same as addTaskStartAppFirstOpenInDay, but without touching the first-open record.
     */
    private void addTaskStartApp() {
        taskManager.add(new Task() {
            @Override
            public void run() {
                setStatus("iniciando App...");
                hideSplash();
                taskManager.taskListener.onFinished();
            }
        });
    }

    /**
     * Called from onCreate and again from onRequestPermissionsResult, both on the main thread, so
     * the delayed body runs there too, 100 ms later. The year check and login check repeat on each
     * pass, but tasks are only queued on a pass that reaches taskManager.start.
     */
    private void initWorkflow() {
        CloudFirestoreData fb_BBDD = CloudFirestoreData.getInstance();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setStatus("Cargando...");

                // resetCounterOrders records the current year right after zeroing the order
                // counter.
                if (SharedPreferenceUtils.getInstance(MainActivity.this).isFirstOpenInCurrentYear()) {
                    resetCounterOrders();
                }

                if (!SharedPreferenceUtils.getInstance(MainActivity.this).isFirstOpenInDay()) { //solo comprueba versión en la primera pantalla si es el primer inicio al día
                    // When no user is logged in, checkAuthentication has already opened the login
                    // screen and finished this activity, so only the splash is hidden.
                    if (!checkAuthentication()) {
                        hideSplash();
                        return;
                    }

                    // Order on this path: config, then the version check only if it is mandatory,
                    // then hide the splash.
                    addTaskConfig(fb_BBDD);
                    addTaskCheckVersionsIfMandatory(fb_BBDD);
                    addTaskStartApp();

                    taskManager.start();
                    return;
                } else {
                    // First open of the day: login, permissions and the cash-role printing check
                    // come before the full version check. Leaving early keeps the splash visible
                    // until the permission result reruns this method.
                    if (!checkAuthentication()) {
                        return;
                    }

                    if (!permissionsAnswered && !isReadWriteStoragePermissionGranted(MainActivity.this)) {
                        return;
                    }

                    // Only a warning. With the cash role and no shared folder host, the dialog
                    // shows and the workflow still continues.
                    if (dba.getParametro("sRolCliente").equals("cash") && dba.getParametro("shareFolderHost").isEmpty()) {
                        MyDialogs.showMessage(MainActivity.this, 0, "Importante: revisa los parámetros de la aplicación, no se podrán imprimir documentos.");
                    }
                }

                // Reached only from the first-open branch, because the other branch returns after
                // starting its own tasks.
                addTaskConfig(fb_BBDD);
                addTaskVersions(fb_BBDD);

                taskManager.start();
            }
        }, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Any non-empty result, granted or not, reruns the whole workflow, which then does not
            // ask again, so a denial does not loop. An empty array leaves the splash shown.
            case REQUEST_PERMISSION_STORAGE:
                if (grantResults.length > 0) {
                    permissionsAnswered = true;
                    initWorkflow();
                }
                break;
        }
    }

    /**
     * Returns false after sending the user to LoginActivity and finishing. When a user is logged
     * in, it starts Authentication.updateAccess and returns true at once, without waiting for the
     * update. Errors arrive later as dialogs: CloudFirestoreData.CODE_NOT_DEFINED gets the dialog
     * that closes the app, and any other message a plain one.
     */
    protected boolean checkAuthentication() {
        if (!Authentication.isUserLogged()) {
            Log.d("GestionProductos", "Not authenticated");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return false;
        } else {
            Authentication.updateAccess(dba, new SimpleListener() {
                @Override
                public void onFinished() {
                    Log.d("GestionProductos", "Actualizado acceso");
                }

                @Override
                public void onError(String message) {
                    if (message.equals(CloudFirestoreData.CODE_NOT_DEFINED)) {
                        MyDialogs.showErrorMessageCloseApp(MainActivity.this, 0, message);
                    } else {
                        MyDialogs.showMessage(MainActivity.this, 0, message);
                    }
                }
            });

            return true;
        }
    }

    /**
     * Establece a cero el contador de número de pedidos
     */
    private void resetCounterOrders() {
        dba.resetCounterPedido();
        SharedPreferenceUtils.getInstance(MainActivity.this).updateFirstOpenInCurrentYear();
    }

    /**
     * Checks the storage read, storage write and camera permissions. When any is missing it also
     * requests them and returns false; the answer arrives in onRequestPermissionsResult with
     * REQUEST_PERMISSION_STORAGE. Returns true only when all three are granted.
     */
    public static boolean isReadWriteStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Notifications join the request only when one of the three others is missing too.
            // With those three granted, a missing notification permission still returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU //si api 33 solicitar permiso de notificaciones también
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_STORAGE);
            } else {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_STORAGE);
            }

            return false;
        }

        // On API 23 and up the block above has already returned if any of the three is missing, so
        // this check decides only below API 23.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_STORAGE);

            return false;
        }

        return true;
    }
}
