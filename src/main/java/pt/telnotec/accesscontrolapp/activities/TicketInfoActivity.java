package pt.telnotec.accesscontrolapp.activities;

/**
 * Ticket information: its button on the validation screen is hidden in this build.
 */
public class TicketInfoActivity extends BaseActivity {
}
