package pt.telnotec.accesscontrolapp;

/**
 * Which validation endpoint a build calls.
 */
public enum EnumAppFeatures {
    FULL, EXPRESS, ACTIVATE_TAG
}
