package pt.telnotec.accesscontrolapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import pt.telnotec.accesscontrolapp.activities.LoginActivity;
import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in, signs in as a user would and waits for the work that ends on other
 * threads.
 */
public class TestSupport {

    private static ApiStandIn standIn;
    private static int port;

    /** The stand-in with its data loaded anew, always on the same port; the app's endpoint points at it. */
    public static void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = ApiStandIn.start(port, ApiStandIn.DATA);
            port = standIn.port();
            System.setProperty("endpoint", "http://127.0.0.1:" + port + "/");
        } else {
            standIn.load(ApiStandIn.DATA);
        }
    }

    /** Makes the API unreachable until the next startStandIn. */
    public static void stopStandIn() {
        standIn.stop();
        standIn = null;
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the next screen started and opens it. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Signs in from LoginActivity and opens the screen it leads to. */
    public static <T extends Activity> T signIn(String username, String password, Class<T> type) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return next(type);
    }

    /** The dialog shown last, once it shows. */
    public static AlertDialog dialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a drawer item as a user would. */
    public static void navigate(Activity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertNotNull(navigationView);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
    }
}
