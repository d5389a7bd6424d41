/*
 * Process-wide connectivity helper built as a singleton around the application context. initialize
 * must run before getInstance, which otherwise returns null. setNetworkWithInternet checks whether
 * the active network has validated internet. If not, it requests a cellular network and binds the
 * process to it once one is available; when internet is back, it unregisters that request and
 * removes the binding. The one piece of instance state is mobileCallback, which marks an open
 * cellular request.
 */
package com.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkManager {
    /**
     * Holds the application context rather than the caller's, so this static field keeps no
     * Activity alive.
     */
    private static Context context;
    private static NetworkManager instance;
    private ConnectivityManager.NetworkCallback mobileCallback;

    private NetworkManager(Context context){
        NetworkManager.context = context.getApplicationContext();
    }

    /**
     * Each call builds a fresh instance, so a cellular request held by the previous instance can
     * no longer be reached through getInstance.
     */
    public static synchronized void initialize(Context context){
        NetworkManager.instance = new NetworkManager(context);
    }

    public static synchronized NetworkManager getInstance(){
        return instance;
    }

    /**
     * With no validated internet, asks for a cellular network and binds the process to it;
     * otherwise removes any binding and releases the cellular request.
     */
    public synchronized void setNetworkWithInternet(){
        if (!hasInternetConnection()){
            useMobileData();
        } else {
            resetToDefaultNetwork();
        }
    }

    /**
     * From API 23 the active network must report both INTERNET and VALIDATED, so a Wi-Fi link
     * stuck behind a login page counts as offline. Older versions only check whether the active
     * network is connected and available.
     */
    public boolean hasInternetConnection(){
        ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null)
                return false;

            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
            return actNw != null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return  !(networkInfo == null ||!networkInfo.isConnected() || !networkInfo.isAvailable());
        }

    }

    private void useMobileData() {

        ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        // One cellular request at a time: it stays until resetToDefaultNetwork releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mobileCallback == null) {
            connectivityManager.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), mobileCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Binding routes the process's new sockets through the cellular network.
                        // It happens only once the system reports that network available, some
                        // time after requestNetwork returns.
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        // setProcessDefaultNetwork is deprecated from API 23, where bindProcessToNetwork is used instead
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            });
        }
    }


    /**
     * Unregistering releases the cellular request and clears mobileCallback, so useMobileData may
     * ask again. Binding to null returns the process to the system default. Below API 21 nothing
     * is done.
     */
    private void resetToDefaultNetwork() {

        ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mobileCallback != null) {
                connectivityManager.unregisterNetworkCallback(mobileCallback);
                mobileCallback = null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                // setProcessDefaultNetwork is deprecated from API 23, where bindProcessToNetwork is used instead
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }
}
