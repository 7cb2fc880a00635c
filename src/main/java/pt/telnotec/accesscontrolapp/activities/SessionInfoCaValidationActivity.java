package pt.telnotec.accesscontrolapp.activities;

/**
 * Session information: its button on the validation screen is hidden in this build.
 */
public class SessionInfoCaValidationActivity extends BaseActivity {
}
