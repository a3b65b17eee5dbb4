/*
 * Static helpers for network state checks, shared date and number formatters, and HTML-to-text
 * conversion. The three network checks scan every NetworkInfo from ConnectivityManager and return
 * true at the first CONNECTED one that matches their type filter. Each formatter is created lazily
 * under the class lock and then handed out as one shared instance.
 */
package com.zenribex.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {

    private static SimpleDateFormat sdf;
    private static NumberFormat numberFormat;

    public static boolean isConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // No type filter here: any connected network, mobile included, counts.
        NetworkInfo[] networks = conMgr.getAllNetworkInfo();
        for (int j = 0; j < networks.length; j++) {
            if (networks[j].getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        NetworkInfo[] networks = conMgr.getAllNetworkInfo();
        for (int j = 0; j < networks.length; j++) {
            // Ethernet counts as Wi-Fi for this check.
            if (networks[j].getState() == NetworkInfo.State.CONNECTED
                    && (
                    networks[j].getType() == ConnectivityManager.TYPE_ETHERNET ||
                            networks[j].getType() == ConnectivityManager.TYPE_WIFI)) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    public static boolean is3g(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        NetworkInfo[] networks = conMgr.getAllNetworkInfo();
        for (int j = 0; j < networks.length; j++) {
            // Any of the mobile subtypes counts, e.g. a connected MMS-only network returns true.
            if (networks[j].getState() == NetworkInfo.State.CONNECTED
                    && (networks[j].getType() == ConnectivityManager.TYPE_MOBILE ||
                    networks[j].getType() == ConnectivityManager.TYPE_MOBILE_DUN ||
                    networks[j].getType() == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                    networks[j].getType() == ConnectivityManager.TYPE_MOBILE_MMS ||
                    networks[j].getType() == ConnectivityManager.TYPE_MOBILE_SUPL
            )) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    /**
     * The returned instance is shared, and SimpleDateFormat keeps mutable state, so concurrent
     * format or parse calls outside this lock can interfere.
     */
    public static synchronized SimpleDateFormat sdf() {
        if(sdf == null) {
            sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        }
        return sdf;
    }

    public static synchronized NumberFormat nf() {
        if(numberFormat == null) {
            // Uses the default locale at first call, and later locale changes are not picked up.
            // With two fraction digits, 3.14159 formats as 3.14 in a dot-decimal locale.
            numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
        }
        return numberFormat;
    }


    public static String htmlEscape(String html) {
        // Parses the input as HTML and returns its text, so "&amp;" becomes "&" and "<b>x</b>"
        // becomes "x".
        return Html.fromHtml(html).toString();
    }
}
