package com.chinaums.pppay.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the pay screens: a check for host card emulation, a check for a connected
 * network, the shared bind-card list and a one-button dialog.
 */
public class Common {
    /** The cards bound in the payment service; it fills this list. */
    private static final List<String> bindCards = new ArrayList<String>();

    public static boolean isSupportHCE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /** Whether a network is connected; with wifiOnly only a Wi-Fi network counts. */
    public static boolean isNetworkConnected(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Example: on mobile data with wifiOnly true, the type check fails and the result is
        // false; with wifiOnly false, the result is true.
        return info != null && info.isConnected() && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static List<String> getAllBindCardInfo(Context context) {
        // Returns the same list object on every call, not a copy, so a change made by one caller
        // is seen by every other caller.
        return bindCards;
    }

    /**
     * A dialog with one button, which reports which = 0 to the listener. iconId 0 shows no icon.
     */
    public static AlertDialog showSingleButtonsDialog(Context context, String content, String button, int gravity,
            int iconId, boolean cancelable, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(content).setCancelable(cancelable)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The platform passes BUTTON_POSITIVE (-1) as which; this wrapper always
                        // hands 0 instead, so listeners must compare against 0.
                        listener.onClick(dialog, 0);
                    }
                });
        // Zero is never a valid resource id, so it serves to mean no icon.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        // show creates and displays the dialog, and the message view exists only after that, so
        // the gravity is set afterwards.
        AlertDialog dialog = builder.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(gravity);
        return dialog;
    }
}
