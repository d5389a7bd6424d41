/*
 * Reads app versions, the signed-in user's record and configuration documents from Cloud Firestore
 * through one shared client, and passes the results to the screen or to the local DBAdapter
 * parameter store. Every public method first calls NetworkManager.setNetworkWithInternet, starts
 * an asynchronous Firestore read and returns at once, so the caller learns the outcome only
 * through the listener it passed in. The version checks turn the versions collection into a
 * VersionStatus and may show the forced-update dialog. registerUserData reads users/<uid>, copies
 * code and role into parameters and writes the document back through updateData, while the two
 * config readers copy fixed fields of app-config documents into parameters.
 */
package com.android.codibarres_ddbb;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.model.User;
import com.android.model.Version;
import com.android.model.VersionStatus;
import com.android.utils.NetworkManager;
import com.android.views.Dialogs;
import com.android.views.listeners.InstallApkListener;
import com.android.views.listeners.SimpleListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CloudFirestoreData {

    private static CloudFirestoreData theInstance = null;
    /**
     * Creates the single instance on the first call, which also configures Firestore in init;
     * later calls return that same object, so every caller shares one db.
     */
    public static CloudFirestoreData getInstance() {
        if (theInstance == null)
            theInstance = new CloudFirestoreData();
        return theInstance;
    }



    private static final String TAG = "CloudFirestoreData";
    /**
     * Set once in init; every read and write below goes through this client.
     */
    private FirebaseFirestore db;

    /**
     * Passed to onError by registerUserData when the stored user has a null codigo.
     */
    public static final String CODE_NOT_DEFINED = "Código de cliente no definido. Contacte con el administrador.";

    private CloudFirestoreData() {
        init();
    }

    private void init() {
        db = FirebaseFirestore.getInstance();
        // Firestore accepts settings only before the client is first used, so they are applied
        // here right after getInstance and never again. With persistence on, fetched documents are
        // cached on the device, and later reads can be answered from that cache while offline.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        db.setFirestoreSettings(settings);
        if (db == null)
            Log.e(TAG, "Error initializing Firestore");

    }

    /**
     * On success the computed VersionStatus goes to the forced-update dialog whatever its
     * updateStatus is. On a failed read only listener.onCancel runs and the error is logged. The
     * callback runs later on the main thread, after this method has already returned.
     */
    public void checkVersions(AppCompatActivity activity, InstallApkListener listener) {

        NetworkManager.getInstance().setNetworkWithInternet();
        db.collection("versions")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Each document in the collection becomes one Version; an empty
                            // collection gives an empty list.
                            List<Version> versions = task.getResult().toObjects(Version.class);
                            VersionStatus versionStatus = VersionStatus.getFromVersions(activity, versions);

                            Dialogs.showForceUpdateDialog(activity, versionStatus, listener);
                        } else {
                            listener.onCancel();
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }


    /**
     * Same read as checkVersions, but the dialog appears only when updateStatus is
     * UPDATE_MANDATORY.
     */
    public void checkVersionsIfMandatory(final AppCompatActivity activity, final InstallApkListener listener) {

        NetworkManager.getInstance().setNetworkWithInternet();
        db.collection("versions")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            List<Version> versions = task.getResult().toObjects(Version.class);
                            VersionStatus versionStatus = VersionStatus.getFromVersions(activity, versions);
                            if (versionStatus.updateStatus == VersionStatus.UPDATE_MANDATORY) {

                                Dialogs.showForceUpdateDialog(activity, versionStatus, listener);
                            }

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());

                        }
                        // This runs after every completion, whether the read succeeded or failed,
                        // and also after the dialog was shown, so onCancel reaches the caller in
                        // each case.
                        listener.onCancel();
                    }
                });
    }


    /**
     * An existing document with a codigo stores codigo and rol as sCodigoCliente and sRolCliente,
     * then is updated and saved back. A missing document is replaced by User.getNewUser and saved,
     * and the result of that write decides onFinished or onError. A failed read gives "Error de
     * servidor". listener may be null, and every call on it is guarded.
     */
    public void registerUserData(final DBAdapter dba, FirebaseUser fbuser, final SimpleListener listener) {

        NetworkManager.getInstance().setNetworkWithInternet();
        // fbuser must be non-null. Its UID names both this document and the one updateData writes,
        // so the read and the later write touch the same record.
        DocumentReference docRef = db.collection("users").document(fbuser.getUid());
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());

                        User user = document.toObject(User.class);

                        // Even with codigo null the document is still rewritten below, but without
                        // the listener, which then hears only that error.
                        if (user.codigo == null) {
                            if (listener != null)
                                listener.onError(CODE_NOT_DEFINED);
                        } else {
                            dba.createParametro("sCodigoCliente", user.codigo);
                            dba.createParametro("sRolCliente", user.rol);
                        }
                        user.update();
                        updateData(fbuser.getUid(), user, user.codigo == null ? null : listener);

                    } else {

                        // No document exists yet for this UID, so the caller's outcome is the
                        // outcome of writing a fresh user.
                        User user = User.getNewUser();
                        updateData(fbuser.getUid(), user, listener);
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                    if (listener != null) listener.onError("Error de servidor");
                }
            }
        });
    }

    /**
     * set replaces the whole document at users/<UID> with the fields of user. A non-null listener
     * gets onFinished from the success callback or onError from the failure callback, one of the
     * two.
     */
    private void updateData(String UID, User user, final SimpleListener listener) {
        NetworkManager.getInstance().setNetworkWithInternet();
        db.collection("users").document(UID)
                .set(user)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.w(TAG, "Added document");
                        if (listener != null) listener.onFinished();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error adding document", e);
                        if (listener != null) listener.onError("Error de servidor");
                    }
                });
    }



    /**
     * Copies host, user, pwd and import-folder from app-config/ftp into sFtpHost, sFtpUser,
     * sFtpPwd and sFtpImportFolder, then calls onFinished. A missing document, a document without
     * data and a failed read all give onError with the same message. Unlike in registerUserData,
     * listener is not null-checked here.
     */
    public void fb_getConfigFtp(DBAdapter dba, final SimpleListener listener) {

        NetworkManager.getInstance().setNetworkWithInternet();
        DocumentReference docRef = db.collection("app-config").document("ftp");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists() && document.getData() != null ) {
                        Log.d(TAG, "DocumentSnapshot data received");

                        Map<String, Object> ftpParamsData = document.getData();

                        // If a key is absent, requireNonNull throws NullPointerException inside
                        // the callback. Any earlier parameters are already written by then, and
                        // onFinished is never reached. Values go through toString, so a numeric
                        // field such as 25 is stored as "25".
                        dba.createParametro("sFtpHost", Objects.requireNonNull(ftpParamsData.get("host")).toString());
                        dba.createParametro("sFtpUser",Objects.requireNonNull(ftpParamsData.get("user")).toString());
                        dba.createParametro("sFtpPwd",Objects.requireNonNull(ftpParamsData.get("pwd")).toString());
                        dba.createParametro("sFtpImportFolder",Objects.requireNonNull(ftpParamsData.get("import-folder")).toString());
                        listener.onFinished();

                    } else {
                        Log.d(TAG, "No such document");
                        listener.onError("Error accediendo al servidor");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                    listener.onError("Error accediendo al servidor");
                }
            }
        });
    }

    /**
     * Same pattern as fb_getConfigFtp, applied to app-config/params. Eight fields, from
     * email-dest2 through getimg-url, become the parameters sEmail through sGetImgURL. Each key is
     * read through requireNonNull, so one missing key stops the copy partway through and skips
     * onFinished.
     */
    public void fb_getConfigParams(DBAdapter dba, final SimpleListener listener) {

        NetworkManager.getInstance().setNetworkWithInternet();
        DocumentReference docRef = db.collection("app-config").document("params");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists() && document.getData() != null) {
                        Log.d(TAG, "DocumentSnapshot data received");

                        Map<String, Object> configParamsData = document.getData();
                        dba.createParametro("sEmail", Objects.requireNonNull(configParamsData.get("email-dest2")).toString());
                        dba.createParametro("sEmailFrom",Objects.requireNonNull(configParamsData.get("email-from")).toString());
                        dba.createParametro("sEmailFromName",Objects.requireNonNull(configParamsData.get("email-from-name")).toString());
                        dba.createParametro("sEmailHost",Objects.requireNonNull(configParamsData.get("email-host")).toString());
                        dba.createParametro("sEmailPort",Objects.requireNonNull(configParamsData.get("email-port")).toString());
                        dba.createParametro("sEmailPwd",Objects.requireNonNull(configParamsData.get("email-pwd")).toString());
                        dba.createParametro("sEmailSubject",Objects.requireNonNull(configParamsData.get("email-subject")).toString());
                        dba.createParametro("sGetImgURL",Objects.requireNonNull(configParamsData.get("getimg-url")).toString());
                        listener.onFinished();

                    } else {
                        Log.d(TAG, "No such document");
                        listener.onError("Error accediendo al servidor");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                    listener.onError("Error accediendo al servidor");
                }
            }
        });
    }

}
