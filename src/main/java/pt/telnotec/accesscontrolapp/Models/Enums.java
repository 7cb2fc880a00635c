/*
 * Groups the small enums used by validation: scan and tag types, LED colours and beep kinds. It
 * also has two sound enums, each mapping a constant to a raw audio resource id that getSoundRes
 * returns.
 */
package pt.telnotec.accesscontrolapp.Models;

import pt.telnotec.accesscontrolapp.R;

public class Enums {

    public enum ScanType {SCAN, MANUAL}

    public enum TagType {NFC, BARCODE}

    public enum Led {NONE, RED, GREEN, ORANGE, BLUE}

    public enum Beep {NONE, OK, ERROR, WARNING, OK2}

    public enum SoundsOk {
        SCAN_OK(R.raw.scan_ok), BEEP_OK(R.raw.beep_ok);

        private final int soundRes;

        SoundsOk(int soundRes) {
            this.soundRes = soundRes;
        }

        public int getSoundRes() {
            return soundRes;
        }
    }

    public enum SoundsError {
        SCAN_ERROR(R.raw.scan_error);

        private final int soundRes;

        SoundsError(int soundRes) {
            this.soundRes = soundRes;
        }

        public int getSoundRes() {
            return soundRes;
        }
    }
}
