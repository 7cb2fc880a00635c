package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import pt.telnotec.accesscontrolapp.activities.LoginActivity;

public class Utils {

    private static final String TAG = "AccessControl";

    // ms that the validation result screen stays open
    public static final int timeoutScreenExit = 5000;
    // ms between two offline reads updates
    public static final int timeBetweenUpdatesOffline = 60000;

    /**
     * Appends a line with its time and tag to the day's log file in BlueCAfullCAO/Logs.
     */
    public static synchronized void logToFile(String tag, String message) {
        logMessage(tag + ": " + message);
        File folder = new File(Environment.getExternalStorageDirectory(), "BlueCAfullCAO/Logs");
        folder.mkdirs();
        Date now = new Date();
        File file = new File(folder, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".txt");
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now)).append(" ").append(tag).append(": ").append(message).append("\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    public static void gotToLogin(Context ctx) {
        Intent i = new Intent(ctx, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /**
     * A password hash, "salt:hash" in Base64: PBKDF2 over the password with a new random salt.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    private static String hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the password gives the hash that hashPassword stored.
     */
    public static boolean passwordMatches(String password, String storedHash) {
        byte[] salt = Base64.decode(storedHash.substring(0, storedHash.indexOf(':')), Base64.NO_WRAP);
        return MessageDigest.isEqual(hashPassword(password, salt).getBytes(), storedHash.getBytes());
    }

    /**
     * A value for a CSV line, quoted with its quotes doubled when it holds a comma, quote or line
     * break.
     */
    public static String csvValue(String value) {
        if (value != null && value.matches("(?s).*[,\"\r\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    public static String getDeviceSerialNumber(Context ctx) {
        return Build.SERIAL;
    }

    public static int getBatteryLevel(Context ctx) {
        BatteryManager batteryManager = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
