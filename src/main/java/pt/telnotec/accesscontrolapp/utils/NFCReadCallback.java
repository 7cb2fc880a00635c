package pt.telnotec.accesscontrolapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.nxp.nfcliblite.NxpNfcLibLite;

public class NFCReadCallback {

    public interface OnNfcTagReadClickListener {
        void onNfcTagRead(String uid);
    }

    /**
     * Hands on the id of the tag that an NFC intent carries, in hex. Other intents are ignored.
     */
    public static void filterTagRead(Activity activity, NxpNfcLibLite libInstance, Intent intent, OnNfcTagReadClickListener listener) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            return;
        }
        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            uid.append(String.format("%02X", b));
        }
        listener.onNfcTagRead(uid.toString());
    }
}
