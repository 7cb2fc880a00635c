package pt.telnotec.accesscontrolapp;

/**
 * Keys of the extras passed between the screens.
 */
public enum EnumBundleKeys {
    EVENT, EVENT_ID, EVENT_LIST, SESSION_ID, VALIDATION
}
