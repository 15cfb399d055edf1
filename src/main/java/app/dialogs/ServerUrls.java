/*
 * Holds the process-wide server environment as mutable static flags and derives endpoint URLs from
 * them. Time constants and the JSON media type are computed once in the static block. The premium,
 * assets and API URL methods check production, then staging, then a stored environment override,
 * then QA, and fall back to a testing host. The remaining URL methods separate only production or
 * staging from the rest, some also singling out QA.
 */
package app.dialogs;

import app.callbacks2.AppConfig;
import app.display.PreferencesKt;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;

public final class ServerUrls {
  public static final ServerUrls INSTANCE = new ServerUrls();

  /**
   * Enables the stored override URL in getBaseUrl and in the premium, assets and API methods;
   * those three use it only when neither production nor staging is set.
   */
  public static boolean isEnvironmentOverridden;

  public static final MediaType jsonMediaType;

  public static final long oneDayInMillis;

  public static final long oneDayMillis;

  public static final long thirtyDaysMillis;

  public static final long thirtyMinutesMillis;

  public static final long threeHoursMillis;

  public static String baseUrl = "https://editor.example/";

  public static boolean isProduction = true;

  public static boolean isStaging;

  public static boolean isQa;

  /**
   * Defaults to thirty days when no TTL has been stored.
   */
  public final long getS3PdfTtlMillis() {
    return PreferencesKt.getDefaultPreferences(null, 1).getLong("prefsKeyS3PdfTtl", TimeUnit.DAYS.toMillis(30L));
  }

  public final String getBaseUrl() {
    // A non-empty override replaces the static baseUrl itself, so the replaced value stays for
    // later calls even after the flag or preference changes.
    if (isEnvironmentOverridden && PreferencesKt.getString(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyEnvironmentOverride").length() > 0)
      baseUrl = PreferencesKt.getString(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyEnvironmentOverride"); 
    return baseUrl;
  }

  public final String getEnvironmentName() {
    // Ignores the override, so an overridden environment still reports one of these four names.
    return isProduction ? "prod" : (isStaging ? "staging" : (isQa ? "qa" : "testing"));
  }

  public final String premiumUrl() {
    return isProduction ? "https://premium.editor.example/" : (isStaging ? "https://premium.buildeditor.example/" : (isEnvironmentOverridden ? kotlin.text.StringsKt.replace(PreferencesKt.getString(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyEnvironmentOverride"), "//", "//premium.", false) : (isQa ? "https://premium.qaeditor.example/" : "https://premium.makeeditor.example/")));
  }

  public final String assetsSiteUrl() {
    // Here every occurrence of editor in the override becomes assets, instead of a subdomain being
    // added.
    return isProduction ? "https://assets.example/" : (isStaging ? "https://buildassets.example/" : (isEnvironmentOverridden ? kotlin.text.StringsKt.replace(PreferencesKt.getString(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyEnvironmentOverride"), "editor", "assets", false) : (isQa ? "https://qaassets.example/" : "https://makeassets.example/")));
  }

  public final String apiBaseUrl() {
    return isProduction ? "https://api.editor.example/" : (isStaging ? "https://api.buildeditor.example/" : (isEnvironmentOverridden ? kotlin.text.StringsKt.replace(PreferencesKt.getString(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyEnvironmentOverride"), "//", "//api.", false) : (isQa ? "https://api.qaeditor.example/" : "https://api.makeeditor.example/")));
  }

  public final String storageHost() {
    // Kotlin's getValue throws NoSuchElementException when the region key is absent; the entry
    // found is a format string filled with the host.
    String format = (String) kotlin.collections.MapsKt.getValue(AppConfig.regionKeys, "virginia");
    return String.format(format, "virginia.storage.example");
  }

  public final String storageDomain() {
    // Production and staging share one storage region, while QA, testing and overridden
    // environments use the other.
    return ((isProduction || isStaging) ? "virginia" : "singapore") + ".storage.example";
  }

  public final String staticUrl() {
    return (isProduction || isStaging) ? "https://static.assets.example/" : "https://static.storage.example/";
  }

  public final String parserBootUrl() {
    return (isProduction || isStaging) ? "https://engine.assets.example/engine/parserboot/" : ((isQa ? "https://enginetest.assets.example/engine/parserboot/" : "https://parsertesting.assets.example/engine/parserboot/"));
  }

  public final String pdfAddonsUrl() {
    return (isProduction || isStaging) ? "https://api.pdftools.example/engine/pdfaddons/" : ((isQa ? "https://enginetest.assets.example/engine/pdfaddons/" : "https://parsertesting.assets.example/engine/pdfaddons/"));
  }

  public final String s3BucketUrl() {
    return (isProduction || isStaging) ? "https://s3.amazonaws.com/virginia.assets.example/" : "https://s3.amazonaws.com/virginia-testing.assets.example/";
  }

  static {
    TimeUnit unit = TimeUnit.DAYS;
    oneDayMillis = unit.toMillis(1L);
    thirtyMinutesMillis = TimeUnit.MINUTES.toMillis(30L);
    thirtyDaysMillis = unit.toMillis(30L);
    oneDayInMillis = unit.toMillis(1L);
    threeHoursMillis = TimeUnit.HOURS.toMillis(3L);
    jsonMediaType = MediaType.Companion.get("application/json; charset=utf-8");
  }
}
