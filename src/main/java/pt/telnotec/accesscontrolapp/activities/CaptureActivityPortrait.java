package pt.telnotec.accesscontrolapp.activities;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Collection;

/**
 * The camera scanner, held in portrait by the manifest.
 */
public class CaptureActivityPortrait extends CaptureActivity {

    // every format the scanner reads
    public static final Collection<String> BARCODE_FORMATS = IntentIntegrator.ALL_CODE_TYPES;
}
