/*
 * Lazily builds one Retrofit client for TelnotecACApi and hands the same instance to every caller
 * through a synchronized singleton.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the one API client of the app. The system property "endpoint", when set, takes the place
 * of BuildConfig.ENDPOINT.
 */
public class MemoryData {

    private static MemoryData instance;

    private TelnotecACApi api;

    public static synchronized MemoryData getInstance() {
        if (instance == null) {
            instance = new MemoryData();
        }
        return instance;
    }

    /**
     * Being synchronized keeps two first callers from building two clients. The base URL is read
     * only on this first call, and it must end in "/" for Retrofit.
     */
    public synchronized TelnotecACApi getApi() {
        if (api == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Retrofit uses the first converter that accepts a type, so String bodies stay raw
            // text and other types go to Gson.
            api = new Retrofit.Builder()
                    .baseUrl(System.getProperty("endpoint", BuildConfig.ENDPOINT))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // enqueue callbacks run on the UI thread; calls run with execute are
                            // not affected.
                            mainHandler.post(command);
                        }
                    })
                    .build()
                    .create(TelnotecACApi.class);
        }
        return api;
    }
}
