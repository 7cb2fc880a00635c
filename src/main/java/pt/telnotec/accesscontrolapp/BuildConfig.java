package pt.telnotec.accesscontrolapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  
  public static final String APPLICATION_ID = "pt.telnotec.accesscontrolapp.full";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "fullCAO";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "4.23";
  
  public static final EnumAppFeatures APP_FEATURES = EnumAppFeatures.FULL;
  public static final int appTypeId = 1;
  public static final boolean offlineMod = false;
  public static final String ENDPOINT = "http://api.example/";
}
