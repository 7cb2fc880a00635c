/*
 * Maps the string codes of a validation result to named constants and back, with UNKNOWN for
 * anything unmatched.
 */
package pt.telnotec.accesscontrolapp.network;

/**
 * The status codes of a validation result.
 */
public enum StatusCodes {
    SUCCESS("0"),
    WARNING_ERROR_POSTING_USERDATA_TO_SITE("1"),
    WARNING_USER_NOT_REGISTERED("2"),
    TAG_NOT_IN_DATABASE("3"),
    EXIT_OR_ENTRANCE_DUPLICATED("4"),
    USER_EXIT_WITHOUT_ENTRANCE("5"),
    USER_ACCESS_WITH_PRECEDENCE("6"),
    NON_REENTRY_ZONE("7"),
    EXIT_NON_REENTRY_ZONE("8"),
    NOT_ALLOWED("9"),
    TAG_NOT_ENABLED("10"),
    USER_NOT_REGISTERED("11"),
    TELNOTEC_SERVICE_DOOR_ID_NOT_SET("12"),
    TELNOTEC_SERVICE_CA_RESULT("13"),
    TELNOTEC_SERVICE_WRISTBAND_TICKET_CA_RESULT("14"),
    OFFLINE_VALID_ACCESS("15"),
    OFFLINE_TICKET_NOT_FOUND("16"),
    OFFLINE_ACCESS_NOT_VALID("17"),
    UNKNOWN("");

    /**
     * Codes are strings, not ints, so lookups compare them as text.
     */
    private final String code;

    StatusCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * UNKNOWN for a code that is none of these, null included.
     */
    public static StatusCodes getStatusCode(String code) {
        for (StatusCodes statusCode : values()) {
            // Calling equals on the constant's code rather than on the argument keeps a null
            // argument from throwing. The codes are distinct, so at most one constant matches.
            if (statusCode.code.equals(code)) {
                return statusCode;
            }
        }
        return UNKNOWN;
    }
}
