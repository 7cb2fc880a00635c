/*
 * Gives subclasses a shared screen. onCreate inflates the base layout, installs the toolbar as the
 * action bar, wires the drawer toggle and listens to the navigation menu. Subclasses call
 * super.onCreate first and then fill frame, which is null before that call. Drawer items rebuild
 * the current event from the JSON saved in preferences and start the matching screen, while the
 * login item goes through Utils.gotToLogin. getBlockedAccessDialog builds a password prompt but
 * does not show it.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * The toolbar and the navigation drawer of the app's screens; each screen puts its own layout in
 * frame.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate; each subclass replaces its children with its own view.
     */
    protected FrameLayout frame;
    protected Toolbar toolbar;
    protected DrawerLayout drawer;
    protected ActionBarDrawerToggle toggle;
    private NavigationView navigationView;

    /**
     * A dialog asking for a password, and its input field.
     */
    public static class AlertDialogBuilder {
        /**
         * Comes back with title, message and input set but no buttons; the caller adds the buttons
         * and shows the dialog.
         */
        public AlertDialog.Builder alert;
        public EditText input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        frame = findViewById(R.id.frame);
        drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's drawer icon to drawer. syncState makes the icon match
        // whether the drawer is open or closed.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    public void setNavItemChecked(int id) {
        // findItem returns null for an id that is not in the menu, so an unknown id throws here.
        navigationView.getMenu().findItem(id).setChecked(true);
    }

    public void removeCheckedFromNavItem(int id) {
        navigationView.getMenu().findItem(id).setChecked(false);
    }

    /**
     * Returning true marks the item as selected. Unknown items return false so they stay unmarked.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);
        // Rebuilds the event that ChooseEventActivity saved as JSON; if no event was saved, the
        // extras may carry null.
        Event event = new Gson().fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class);
        Intent i;
        switch (item.getItemId()) {
            case R.id.nav_login:
                Utils.gotToLogin(this);
                return true;
            case R.id.nav_access_control:
                i = new Intent(this, ChooseAccessActivity.class);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                break;
            case R.id.nav_door_control:
                i = new Intent(this, ChooseAccessActivity.class);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                // Door control differs from access control only by this extra: the saved session
                // id, or -1 when no session was chosen.
                i.putExtra(EnumBundleKeys.SESSION_ID.name(), Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1));
                break;
            case R.id.nav_offline_read_counts:
                i = new Intent(this, OfflineReadCountsActivity.class);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                break;
            case R.id.nav_report_bug:
                i = new Intent(this, ReportBugActivity.class);
                break;
            default:
                return false;
        }
        // Only the branches that break reach this line with i set; login and default have already
        // returned.
        startActivity(i);
        return true;
    }

    public static AlertDialogBuilder getBlockedAccessDialog(Context ctx) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder();
        alertDialogBuilder.input = new EditText(ctx);
        // Masks the typed text as a password.
        alertDialogBuilder.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alertDialogBuilder.alert = new AlertDialog.Builder(ctx)
                .setTitle(R.string.access_blocked_title)
                .setMessage(R.string.access_blocked_msg)
                .setView(alertDialogBuilder.input);
        return alertDialogBuilder;
    }
}
