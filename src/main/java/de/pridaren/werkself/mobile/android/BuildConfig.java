package de.pridaren.werkself.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pridaren.newone";
  public static final String BUILD_TYPE = "release";
  public static final Boolean STRICT_MODE = false;
  public static final long RETRY_BUTTON_TIMEOUT_MS = 15000L;
  public static final String AS_SEC = "212b4f0d4456623537121c0021243020012f31032815";
  public static final boolean AS_PROD = true;
  public static final String AS_KEY = "720a3b06275f422a361d00263e33145d2b34252c2415";
  public static final String APF_LOGIN = "2a150d15010a1b630919021b055b110417271349515c5451";
  public static final String APF_S = "7b2e032840044323571053280f2f303734052509114a52013b0d43354127071e2c2f25002e1302727a0d2a405c3a5e27163f1d1b001a311a717f26134507052f343b3c24702c3c261958413d221d03352f0131320020583e0b0a730115163c3f3c5b19173d3e1339285220426c18130f08442a320411560a20091d4b4a672321";
  public static final String APF_API = "2a150d15010a1b631201125c09140a001c7255570117";
  public static final String APF_C = "11272a032751451c1743273f5d393e113d352b2a2b185f631c08133f26121a38213b0702413c4605";
  public static final String GIM_KEY = "";
  public static final String LOGIN = "optional";
  public static final String LANG = "de";
  public static final String STAGE = "live";
  public static final String API = "2a150d15010a1b631201125c09140a001c72555701171f553c0c";
  public static final String WEB_P = "2f251f5500047e19120629132e041c00";
  public static final String WEB_U = "2311093a1e594229";
  public static final String WEB_BASE = "2a150d15010a1b630406155c09140a001c72555701171f5029481200";
  public static final String TICKET_BASE = "";
  public static final int VERSION_CODE = 2025052009;
  public static final String VERSION_NAME = "8.4.2";
  public static final long BUILD_TIME = 1747731633919L;
}
