/*
 * Decides whether the device can reach the internet, in layers. It first checks that some network
 * is connected or connecting. On API 23 and later it then reads the platform's capability flags,
 * and on older releases it runs a live HTTP probe. Devices whose manufacturer is in the untrusted
 * list skip both steps and rely on the first check alone. The probe runs on its own single-thread
 * executor, and the calling thread blocks up to 3 s waiting for its answer.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.pridefen.uem.encryption.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkConnectionUtils {

    /**
     * Compared case-insensitively with Build.MANUFACTURER by isNetworksSystemAPITrusted; any match
     * makes isInternetAvailable ignore the capability and probe checks.
     */
    private static final String[] notTrustedNetworkApiMANUFACTURERS = {
            "Xiaomi"
    };

    private static final String[] notTrustedNetworkApiDEVICES = {
            "land"
    };

    /**
     * Returns false as soon as no network is connected or connecting. Otherwise the answer comes
     * from one of three sources, chosen by API level and manufacturer trust.
     */
    public static boolean isInternetAvailable(Context context) {
        if (isNetworkAvailable(context)) {
            boolean isNetworkApiTrusted = isNetworksSystemAPITrusted();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isNetworkApiTrusted) {
                return hasInternetConnectionM(context);
            } else if (!isNetworkApiTrusted) {
                // Repeats the check that just passed, so untrusted devices get true whenever a
                // network is connected or connecting.
                return isNetworkAvailable(context);
            } else {
                return hasInternetConnectionK();
            }
        } else {
            Log.d("encryption.connect", "No network available!");
            return false;
        }
    }

    /**
     * A null active NetworkInfo, as when no network is up, gives false; a network still connecting
     * counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.isConnectedOrConnecting() : false;
    }

    private static boolean hasInternetConnectionM(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network networkCapabilities = cm.getActiveNetwork();
        NetworkCapabilities actNetwork = cm.getNetworkCapabilities(networkCapabilities);
        // Both flags are required: INTERNET says the network claims internet access, and VALIDATED
        // says the system's own connectivity check succeeded. A network behind a captive portal
        // therefore gives false, as do null capabilities.
        return actNetwork != null &&
                actNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                actNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Looks for the network whose extra info equals that of the active network, then requires only
     * the INTERNET capability, not VALIDATED. Returns false when no network matches.
     */
    private static boolean hasInternetConnectionL(Context context) {
        boolean hasConnection = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifiNetwork = null;
        for (Network lnetwork : cm.getAllNetworks()) {
            NetworkInfo lnetworkInfo = cm.getNetworkInfo(lnetwork);
            // Networks with null extra info are skipped and never matched.
            if (lnetworkInfo.getExtraInfo()!= null && lnetworkInfo.getExtraInfo().equals(cm.getActiveNetworkInfo().getExtraInfo())) {
                wifiNetwork = lnetwork;
                break;
            }
        }
        if (wifiNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(wifiNetwork);
        if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            hasConnection = true;

        }
        return hasConnection;
    }

    private static boolean hasInternetConnectionK() {
        // A one-element array lets the anonymous task and the calling thread share the result,
        // since the inner class cannot assign a local variable.
        final boolean[] rval = new boolean[1];
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                HttpURLConnection urlc = null;
                try {
                    urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204")
                            .openConnection());
                    urlc.setRequestProperty("User-Agent", "Android");
                    urlc.setRequestProperty("Connection", "close");
                    // The connect timeout is 4 s, but the caller stops waiting after 3 s, so a
                    // slow connect surfaces as a TimeoutException in the caller.
                    urlc.setConnectTimeout(4000);
                    urlc.connect();
                    // True only for status 204 with an empty body. For example, a portal answering
                    // 200 with a login page yields false.
                    rval[0] = (urlc.getResponseCode() == 204 &&
                            urlc.getContentLength() == 0);
                } catch (IOException e) {
                    Log.w("encryption.connect", "Error checking internet connection" + e);
                    rval[0] = false;
                } finally {
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }
                return rval[0];
            }
        };
        try {
            // Each call creates a new executor, so the probe does not queue behind other
            // AsyncTasks. shutdown() after submission lets that thread exit once the task ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(executor);
            executor.shutdown();
            rval[0] = task.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // After an interruption, failure or timeout, this returns rval[0] as it stands, which is
        // false unless the background task has already written it.
        return rval[0];
    }

    /**
     * Only the manufacturer list is consulted; the method returns true unless Build.MANUFACTURER
     * matches one of its entries.
     */
    private static boolean isNetworksSystemAPITrusted() {
        for (String mnftr : notTrustedNetworkApiMANUFACTURERS) {
            if (mnftr.equalsIgnoreCase(Build.MANUFACTURER)) {
                return false;
            }
        }

        return true;
    }
}
