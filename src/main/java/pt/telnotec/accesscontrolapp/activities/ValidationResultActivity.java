/*
 * Shows the outcome of one access validation and lets the operator go straight on to the next
 * code. newInstance puts the result photo in a static field, clears it from the result object and
 * starts this activity with the remaining data as intent extras. onCreate reads the extras back
 * and binds the views, then parseResult maps the status code to a photo, message, background and
 * sound, and writes a history row. The screen closes itself after a configurable delay unless OK
 * is tapped first, and a new code typed or scanned into the search field goes to
 * ValidationUtils.validateAccess. NFC foreground dispatch, the scanner broadcast receiver and, in
 * the fullCAH flavor, the offline ticket count polling are switched on in onResume and off in
 * onPause.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nxp.nfcliblite.NxpNfcLibLite;

import java.util.Calendar;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppFeatures;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.components.BlueMediaPlayer;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.network.StatusCodes;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;
import pt.telnotec.accesscontrolapp.utils.ValidationUtils;

public class ValidationResultActivity extends AppCompatActivity {

    /**
     * Extra keys that newInstance writes and onCreate reads, so each key must stay the same on
     * both sides.
     */
    private static final String ARG_SELECTED_EVENT = "selected_event";
    private static final String ARG_ACCESS_VALIDATION_INFO = "access_validation_info";
    private static final String ARG_TAG_CODE = "tag_code";
    private static final String ARG_ACCESS_VALIDATION_STATE = "access_validation_state";
    private static final String ARG_TAG_TYPE = "tagType";
    private static final String ARG_READ_FROM_CAMERA = "readFromCamera";
    private static final String ARG_CHOSEN_SESSION = "chosen_session_id";
    private static final String ARG_CHOSEN_DOOR = "chosen_door";
    private static final String ARG_ACCESS_NAME = "access_name";

    private NxpNfcLibLite libInstance = null;
    private String FUNCTION = "ValidationResultActivity";

    /**
     * Static, so newInstance can set it before the activity exists and the photo string never
     * travels in the intent bundle; every instance shares it, and parseResult reads it both for
     * the image and for the history row.
     */
    private static String VALIDATION_RESULT_PHOTO;

    private Event selectedEvent;
    private AccessValidationResult accessValidationResult;
    private String tagCode;
    /**
     * Value 1 selects the entrance wording in parseResult and any other value selects the exit
     * wording; it falls back to 0 (exit) when the extra is missing.
     */
    private Integer state;
    /**
     * Travels as an enum ordinal, so both sides rely on the same constant order in Enums.TagType.
     */
    private Enums.TagType tagType;
    private boolean readFromCamera;
    private Session selectedSession;
    private Door door;
    private String accessName;

    private TextView tvName;
    private TextView tvProfile;
    private Button btnOk;
    private ImageView ivPhoto;
    private TextView tvTagCode;
    private TextView tvPermissionStatus;
    private TextView tvOfflineMode;
    private EditText etReaderSearchCode;

    // To automatically close activity if it was not closed manually by user
    public Handler closeHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startCloseHandler and removed by stopCloseHandler or onDestroy; when it fires it
     * logs and finishes the screen.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logToFile(FUNCTION, "Activity closed by closeRunnable");
            finish();
        }
    };

    private Handler updateOfflineTicketsCountsHandler = new Handler(Looper.getMainLooper());
    /**
     * Hands itself and its handler to OfflineUtils.runLooper; it is only posted in the fullCAH
     * flavor between onResume and onPause, and it needs selectedEvent and selectedSession to be
     * non-null.
     */
    private Runnable updateOfflineTicketsCountsTask = new Runnable() {
        @Override
        public void run() {
            OfflineUtils.runLooper(ValidationResultActivity.this, selectedEvent.eventId, selectedSession.sessionId, null, this, updateOfflineTicketsCountsHandler);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_validation_result);

        // Without extras every field stays null, yet selectedEvent is dereferenced a few lines
        // below, so callers are expected to start this screen through newInstance.
        if (getIntent().getExtras() != null) {
            selectedEvent = (Event) getIntent().getSerializableExtra(ARG_SELECTED_EVENT);
            accessValidationResult = (AccessValidationResult) getIntent().getSerializableExtra(ARG_ACCESS_VALIDATION_INFO);
            tagCode = getIntent().getStringExtra(ARG_TAG_CODE);
            state = getIntent().getIntExtra(ARG_ACCESS_VALIDATION_STATE, 0);
            // The ordinal is turned back into the enum; a missing extra gives index 0, the first
            // TagType constant.
            tagType = Enums.TagType.values()[getIntent().getIntExtra(ARG_TAG_TYPE, 0)];
            readFromCamera = getIntent().getBooleanExtra(ARG_READ_FROM_CAMERA, false);
            selectedSession = (Session) getIntent().getSerializableExtra(ARG_CHOSEN_SESSION);
            door = (Door) getIntent().getSerializableExtra(ARG_CHOSEN_DOOR);
            accessName = getIntent().getStringExtra(ARG_ACCESS_NAME);
        }

        btnOk = findViewById(R.id.btn_Ok);
        ivPhoto = findViewById(R.id.iv_photo);
        tvName = findViewById(R.id.tv_name);
        tvProfile = findViewById(R.id.tv_profile);
        tvTagCode = findViewById(R.id.tv_tag_code);
        tvPermissionStatus = findViewById(R.id.tv_permission_status);
        tvOfflineMode = findViewById(R.id.tv_offline_mode);
        etReaderSearchCode = findViewById(R.id.et_code_search);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
        }

        // Must run after the findViewById calls above, because it writes into those views.
        parseResult();

        // If is to control by wristbands - access by NFC
        if(this.selectedEvent.controlWristbands){
            // instance of nfc lib
            libInstance = NxpNfcLibLite.getInstance();
            // libInstance is only non-null on this path, and onResume and onPause test for null
            // before using it.
            libInstance.registerActivity(this);
        }


        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits only a non-empty field, and only on the keyboard search action or an
                // Enter key-down; the matching Enter key-up returns false. For example, the
                // scanner receiver sends DOWN then UP, and only the DOWN submits the code.
                if (etReaderSearchCode.getText().length() > 0
                        && (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    // Cancels the pending auto-close so the screen does not finish while the new
                    // code is being validated; the timer is not restarted here.
                    stopCloseHandler();

                    String code = etReaderSearchCode.getText().toString();
                    // Every typed or scanned code is sent as a SCAN of type BARCODE, with the same
                    // event, session, door, access name and direction as the result on screen,
                    // whatever tagType that result had.
                    ValidationUtils.validateAccess(ValidationResultActivity.this, selectedEvent, code, selectedSession, door, accessName, state, Enums.ScanType.SCAN, Enums.TagType.BARCODE, false);
                    // Clears the field so the next scan starts from empty.
                    etReaderSearchCode.setText("");

                    return true;
                }
                return false;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds configured for tag activation show a different screen title; the rest of the
        // screen is the same.
        if(BuildConfig.APP_FEATURES == EnumAppFeatures.ACTIVATE_TAG){
            ((TextView) findViewById(R.id.tv_screen_title)).setText(getString(R.string.nav_item_activate_tag));
        }

        // Started last, so the timeout counts from the moment the screen is fully set up.
        startCloseHandler();
    }

    /**
     * Entry point for showing a result; the photo goes through the static field and everything
     * else through extras that onCreate reads with the matching keys.
     */
    public static void newInstance(Context ctx, AccessValidationResult accessValidationResult, String tagCode, Integer state, Enums.TagType tagType, boolean readFromCamera, Event selectedEvent, Session selectedSession, Door door, String accessName) {
        // Reset first so that a null result does not show or record the photo from the previous
        // call.
        VALIDATION_RESULT_PHOTO = null;
        if (accessValidationResult != null) {
            VALIDATION_RESULT_PHOTO = accessValidationResult.photo;
            // Clears the photo on the caller's own result object, so after this call that object
            // no longer carries it.
            accessValidationResult.photo = null;
        }
        Intent intent = new Intent(ctx, ValidationResultActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable(ARG_SELECTED_EVENT, selectedEvent);
        bundle.putSerializable(ARG_ACCESS_VALIDATION_INFO, accessValidationResult);
        bundle.putString(ARG_TAG_CODE, tagCode);
        // state is unboxed here, so a null state fails with a NullPointerException before the
        // activity starts.
        bundle.putInt(ARG_ACCESS_VALIDATION_STATE, state);
        bundle.putInt(ARG_TAG_TYPE, tagType.ordinal());
        bundle.putBoolean(ARG_READ_FROM_CAMERA, readFromCamera);
        bundle.putSerializable(ARG_CHOSEN_SESSION, selectedSession);
        bundle.putSerializable(ARG_CHOSEN_DOOR, door);
        // Stored through putSerializable, but onCreate reads it with getStringExtra, which works
        // because the value is a String.
        bundle.putSerializable(ARG_ACCESS_NAME, accessName);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    public void startCloseHandler(){
        // Delay in milliseconds from preferences, falling back to Utils.timeoutScreenExit when no
        // value is saved.
        int value = Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit);
        // Each call posts the runnable again; stopCloseHandler removes every pending copy at once.
        closeHandler.postDelayed(closeRunnable, value);
    }

    public void stopCloseHandler(){
        closeHandler.removeCallbacks(closeRunnable);
    }

    /**
     * Fills the views from accessValidationResult, plays the matching sound and then stores what
     * is on screen in the history table. It runs once, from onCreate.
     */
    private void parseResult(){
        tvTagCode.setText(tagCode);
        // Read only for the history row written at the end.
        String username = Preferences.getString(this, Preferences.USERNAME, "");

        // A null result shows a generic read error with an alert icon, and no sound is played on
        // this path.
        if(accessValidationResult == null){
            tvName.setText("");
            tvProfile.setText("");
            ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
            tvPermissionStatus.setText(getString(R.string.generic_error_reading));
            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
            tvPermissionStatus.setVisibility(View.VISIBLE);
            Utils.logToFile(FUNCTION,"Parsed result for tagCode="+tagCode+" with accessValidationResult=null");
        }else{

            // The switch below chooses photo, text and background from this code; each branch that
            // leaves beep at NONE ends up playing the error sound.
            StatusCodes code = StatusCodes.getStatusCode(accessValidationResult.status);

            tvName.setText(accessValidationResult.name != null ? accessValidationResult.name : "");
            tvProfile.setText(accessValidationResult.profileLabel != null ? accessValidationResult.profileLabel : "");
            tvPermissionStatus.setText("");
            Enums.SoundsOk soundOk = Enums.SoundsOk.SCAN_OK;
            Enums.SoundsOk soundOk2 = Enums.SoundsOk.BEEP_OK;
            Enums.SoundsError soundError = Enums.SoundsError.SCAN_ERROR;
            // Starts as NONE, which the beep switch maps to the error sound. Only SUCCESS, its
            // posting warning and a beepTypeId from the server can change it.
            Enums.Beep beep = Enums.Beep.NONE;

            switch (code) {

                case TELNOTEC_SERVICE_DOOR_ID_NOT_SET:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_telnotec_door_not_set);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                // Both codes count as accepted: the real photo is shown, the text follows the
                // direction, and the OK sound plays.
                case SUCCESS:
                case WARNING_ERROR_POSTING_USERDATA_TO_SITE:
                    setImageResult(VALIDATION_RESULT_PHOTO, true);
                    if(state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_acepted);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_acepted);
                    }
                    beep = Enums.Beep.OK;
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                    break;
                // Accepted, with the photo shown, but beep stays NONE, so this case plays the
                // error sound. An entrance also gets the distinct not-registered background.
                case WARNING_USER_NOT_REGISTERED:
                    setImageResult(VALIDATION_RESULT_PHOTO, true);
                    if(state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_acepted_user_not_registered);
                        tvPermissionStatus.setBackgroundResource(R.drawable.status_not_registered_background);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_acepted);
                        tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                    }
                    break;

                case TAG_NOT_IN_DATABASE:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.user_not_found);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;

                case EXIT_OR_ENTRANCE_DUPLICATED:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    if(state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_repeated);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_repeated);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;

                case USER_EXIT_WITHOUT_ENTRANCE:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_exit_without_entrance);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;

                // The server message, when present, is appended after the localized label, for
                // example "label: message".
                case USER_ACCESS_WITH_PRECEDENCE:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_with_precedence);
                    if(accessValidationResult.message != null) {
                        tvPermissionStatus.append( ": " + accessValidationResult.message);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;

                case NON_REENTRY_ZONE:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_entrance_non_reentry_zone);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;

                case EXIT_NON_REENTRY_ZONE:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_exit_non_reentry_zone);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;

                case NOT_ALLOWED:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    if (state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_not_allowed);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_not_allowed);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;

                case TAG_NOT_ENABLED:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_user_deactivated);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;

                case USER_NOT_REGISTERED:
                    setImageResult(VALIDATION_RESULT_PHOTO, false);
                    tvPermissionStatus.setText(R.string.access_user_not_registered);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;

                // Offline results recolor the action bar and OK button and show the offline label.
                // Having no break, they then fall through into the TELNOTEC_SERVICE_CA_RESULT
                // handling for led color, beep and message.
                case OFFLINE_VALID_ACCESS:
                case OFFLINE_TICKET_NOT_FOUND:
                case OFFLINE_ACCESS_NOT_VALID:
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.zxing_possible_result_points)));
                    btnOk.setBackgroundColor(getResources().getColor(R.color.zxing_possible_result_points));
                    tvOfflineMode.setVisibility(View.VISIBLE);
                case TELNOTEC_SERVICE_CA_RESULT:
                    setImageResult(VALIDATION_RESULT_PHOTO, true);
                    Enums.Led ledType = Enums.Led.NONE;
                    if (accessValidationResult.ledTypeId != null) {
                        // ledTypeId is used directly as an index into Enums.Led.values(); an id
                        // outside that range throws. A null id keeps NONE, which takes the neutral
                        // background.
                        ledType = Enums.Led.values()[accessValidationResult.ledTypeId];
                    }
                    switch(ledType) {
                        case RED:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                            break;
                        case GREEN:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                            break;
                        case ORANGE:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                            break;
                        case BLUE:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_blue_background);
                            break;
                        default:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_neutral_background);
                            break;
                    }

                    if (accessValidationResult.beepTypeId != null) {
                        // beepTypeId is used as an index into Enums.Beep.values() in the same way,
                        // and a null id keeps NONE, which plays the error sound.
                        beep = Enums.Beep.values()[accessValidationResult.beepTypeId];
                    }
                    // Unlike the fixed-status cases, the text shown here is the server message
                    // itself.
                    tvPermissionStatus.setText(accessValidationResult.message);

                    break;

                // Colors come as strings for Color.parseColor, such as "#FF0000". A string it
                // cannot parse throws and is caught. Background is applied before text color, so a
                // bad colorText still keeps a valid colorBack.
                case TELNOTEC_SERVICE_WRISTBAND_TICKET_CA_RESULT:
                    setImageResult(VALIDATION_RESULT_PHOTO, true);

                    tvPermissionStatus.setText(accessValidationResult.message);
                    try{
                        if(accessValidationResult.colorBack != null){
                            tvPermissionStatus.setBackgroundColor(Color.parseColor(accessValidationResult.colorBack));
                        }

                        if(accessValidationResult.colorText != null){
                            tvPermissionStatus.setTextColor(Color.parseColor(accessValidationResult.colorText));
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }

                    break;

                // Status codes with no case of their own show the alert icon and generic error
                // text, and they skip setImageResult.
                default:
                    ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
                    tvPermissionStatus.setText(R.string.generic_error_reading);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
            }

            // Only OK and OK2 play a success sound; ERROR, WARNING and NONE all play the error
            // sound.
            switch (beep) {
                case OK:
                    new BlueMediaPlayer().playSound(this, soundOk.getSoundRes());
                    break;
                case OK2:
                    new BlueMediaPlayer().playSound(this, soundOk2.getSoundRes());
                    break;
                case ERROR:
                case WARNING:
                case NONE:
                    new BlueMediaPlayer().playSound(this, soundError.getSoundRes());
                    break;
            }

            tvPermissionStatus.setVisibility(View.VISIBLE);
        }

        // A row is written for every result, including a null one, in which case the status is
        // stored as null.
        AccessValidationHistoryDbHelper accessValidationHistoryDbHelper = new AccessValidationHistoryDbHelper(this);

        // Stores the name and status text as displayed, so the history matches what the operator
        // saw, with the current time in milliseconds and the photo from the static field.
        accessValidationHistoryDbHelper.insertAccessValidationHistory(selectedEvent.eventId, username, tagCode, accessName, state, tvName.getText().toString(), accessValidationResult != null ? accessValidationResult.status : null, tvPermissionStatus.getText().toString(), Calendar.getInstance().getTimeInMillis(), VALIDATION_RESULT_PHOTO);

    }

    /**
     * A rejected result always shows the error icon, even when a photo exists. For a valid result
     * the photo is decoded, and an empty photo or any exception falls back to the default picture.
     */
    private void setImageResult(String photo, boolean valid){
        if(valid){
            try {
                if(!TextUtils.isEmpty(photo)) {
                    // Only the jpeg and png data-URI prefixes are removed, leaving the raw base64
                    // for Base64.decode.
                    String encodedDataString = photo.replace("data:image/jpeg;base64,", "").replace("data:image/png;base64,", "");

                    byte[] imageAsBytes = Base64.decode(encodedDataString.getBytes(), Base64.DEFAULT);
                    ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                }else{
                    ivPhoto.setImageResource(R.drawable.photo_default);
                }
            }catch (Exception ex){
                ex.printStackTrace();
                // The operator gets a toast naming the image error, but the result still shows,
                // with the default picture.
                Toast.makeText(this, R.string.access_image_error, Toast.LENGTH_LONG).show();
                ivPhoto.setImageResource(R.drawable.photo_default);
            }
        }else{
            ivPhoto.setImageResource(R.drawable.icon_error);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){

        // If is to control by wristbands - access by NFC
        if(this.libInstance != null) {
            // Register to listen nfc events
            this.libInstance.registerActivity(this);
            this.libInstance.startForeGroundDispatch();
        }

        if(BuildConfig.FLAVOR.equals("fullCAH")){
            // Polling of offline ticket counts starts here and is removed in onPause, so it only
            // runs while the screen is in the foreground.
            updateOfflineTicketsCountsHandler.post(updateOfflineTicketsCountsTask);
        }

        // Clears and focuses the field so that keyboard-style scanner input lands there.
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();

        super.onResume();

        // Registered here and unregistered in onPause, so scanner broadcasts are only handled
        // while this screen is resumed.
        IntentFilter intentFilter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public void onPause(){

        // If is to control by wristbands - access by NFC
        if(this.libInstance != null) {
            // Paired with startForeGroundDispatch in onResume.
            this.libInstance.stopForeGroundDispatch();
        }

        super.onPause();

        if(BuildConfig.FLAVOR.equals("fullCAH")){
            updateOfflineTicketsCountsHandler.removeCallbacks(updateOfflineTicketsCountsTask);
        }
        // Must stay paired with the registerReceiver call in onResume.
        unregisterReceiver(scanReceiver);
    }

    @Override
    public void onNewIntent(Intent intent){
        // Only logs; getIntent is not replaced and the extras are not read again, so the screen
        // keeps showing the result it was created with.
        Utils.logMessage("onnewIntent at "+FUNCTION);
        super.onNewIntent(intent);
    }


    @Override
    protected void onDestroy(){
        // Removes any pending auto-close so finish is not called after the screen is destroyed.
        closeHandler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Log the pressed key and keep the focus on the code field
        Log.i("onKeyDown", "keyCode: " + keyCode);
        // Any key press moves focus back to the code field, so hardware input keeps going into it.
        etReaderSearchCode.requestFocus();
        return super.onKeyDown(keyCode, event);
    }

    // Receives codes from the hardware barcode scanner and submits them as if Enter was pressed
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nlscan.action.SCANNER_RESULT".equals(action)) {

                // A missing extra makes setText(null) leave the field empty, so the length check
                // in the editor listener submits nothing.
                String data = intent.getStringExtra("SCAN_BARCODE1");
                etReaderSearchCode.setText(data);
                // The Enter key-down reaches the editor listener with an event and submits the
                // code, which also clears the field.
                etReaderSearchCode.dispatchKeyEvent(
                        new KeyEvent(
                                KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_ENTER
                        )
                );

                // The matching key-up completes the key pair; the editor listener returns false
                // for it and submits nothing.
                etReaderSearchCode.dispatchKeyEvent(
                        new KeyEvent(
                                KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_ENTER
                        )
                );
            }
        }
    };

}
