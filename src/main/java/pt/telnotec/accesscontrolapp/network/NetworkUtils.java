/*
 * Reports whether the device has a connected active network, and shows a long toast when it has
 * none.
 */
package pt.telnotec.accesscontrolapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import pt.telnotec.accesscontrolapp.R;

public class NetworkUtils {

    public static boolean checkInternetConnection(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, so null counts as
        // offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showNoInternetConnection(Context ctx) {
        Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }
}
