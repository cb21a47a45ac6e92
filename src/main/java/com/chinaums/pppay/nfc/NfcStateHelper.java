/*
 * Reads and writes two values in the private preferences file PREFS: the NFC pay state as an int,
 * which is 0 until one is saved, and the seed-downloaded flag, which is false until it is stored.
 */
package com.chinaums.pppay.nfc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The NFC pay state and whether the pay seed is downloaded, kept in preferences.
 */
public class NfcStateHelper {
    public static final String PREFS = "nfc_pay";
    public static final String KEY_NFC_STATE = "nfcState";
    public static final String KEY_SEED_DOWNLOADED = "seedDownloaded";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getNfcState(Context context) {
        return prefs(context).getInt(KEY_NFC_STATE, 0);
    }

    public static void saveNfcState(Context context, int state) {
        // commit writes synchronously on the calling thread, so a later getNfcState from any
        // screen sees the new value at once.
        prefs(context).edit().putInt(KEY_NFC_STATE, state).commit();
    }

    public static boolean isSeedDownloaded(Context context) {
        return prefs(context).getBoolean(KEY_SEED_DOWNLOADED, false);
    }
}
