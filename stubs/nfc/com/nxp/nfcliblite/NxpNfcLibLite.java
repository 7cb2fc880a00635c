/*
 * Stand-in for NXP's NFC library (NxpNfcLibLite), which no package registry serves. It keeps
 * only the four members the app calls and hands NFC tags to the registered activity through the
 * platform's foreground dispatch, so that they reach its onNewIntent.
 */
package com.nxp.nfcliblite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

public class NxpNfcLibLite {

    private static NxpNfcLibLite instance;

    private Activity activity;

    public static synchronized NxpNfcLibLite getInstance() {
        if (instance == null) {
            instance = new NxpNfcLibLite();
        }
        return instance;
    }

    public void registerActivity(Activity activity) {
        this.activity = activity;
    }

    public void startForeGroundDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null, null);
        }
    }

    public void stopForeGroundDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
