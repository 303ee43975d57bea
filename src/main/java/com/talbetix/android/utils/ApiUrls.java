/*
 * Builds each backend request URL by plain string concatenation. getBackend() supplies the host,
 * and most methods then add an area segment, the app version from TalbeTixApplication, fixed
 * action segments and finally getStatusQuery(). Many also insert the bridge token and location
 * text, either as "/ud/" and "/geo/" path segments or as "ud" and "geo" query parameters joined
 * with "&" after the status query. Nothing is cached or encoded, so every call reads the
 * application's current values and puts caller arguments into the URL exactly as passed.
 */
package com.talbetix.android.utils;

import com.talbetix.android.TalbeTixApplication;

/**
 * Builds the backend URLs requested by the app.
 */
public class ApiUrls {

  /**
   * The backend's base URL: the system property "talbetix.backend", else the production host.
   */
  public static String getBackend() {
    // The property is read on every call, so setting it at runtime changes every URL built
    // afterwards; the default host is used only when the property is absent.
    return System.getProperty("talbetix.backend", "https://www.backend.example");
  }

  public static String getSamsungPayUrl() {
    // Unlike the other builders, this one takes no application object and adds neither the app
    // version nor the status query.
    return getBackend() + "/app/trans/samsungpay";
  }

  public static String getCartUrl(TalbeTixApplication talbeTixApplication) {
    // The "ud" and "geo" parameters are joined with "&" directly after getStatusQuery(), so the
    // result is a well-formed query only if that value already opens one with "?".
    return getBackend() + "/app/accounts/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/cart" + talbeTixApplication.getStatusQuery()
            + "&ud=" + talbeTixApplication.getBridgeToken()
            + "&geo=" + talbeTixApplication.getLocationText();
  }

  public static String getTakeoverUrl(TalbeTixApplication talbeTixApplication, int code) {
    // The int code becomes a decimal path segment before the key segment. The two notification
    // flags are appended by string conversion as the "storepush" and "push" query parameters after
    // the status query.
    return getBackend() + "/app/takeover/" + talbeTixApplication.getAppVersion() + "/" + code + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/view"
            + talbeTixApplication.getStatusQuery()
            + "&storepush="
            + talbeTixApplication.isStoreNotificationsEnabled()
            + "&push="
            + talbeTixApplication.isPushEnabled();
  }

  public static String getScanUrl(TalbeTixApplication talbeTixApplication, String json) {
    // The json argument is placed raw as a single path segment, so any "/" or other
    // URL-significant characters in it must already be encoded by the caller. The fixed segments
    // after it never vary.
    return getBackend() + "/app/scan/" + talbeTixApplication.getAppVersion() + "/json/" + json + "/wineVarietal/winePrice/wineRegion/wineCountry/hvnotes" + talbeTixApplication.getStatusQuery();
  }

  public static String getLegacyApiUrl(TalbeTixApplication talbeTixApplication, String path, String value) {
    // Generic form for the /api/ area: the caller's path and value fill the "/a/" and "/v/"
    // segments, after the token and location segments.
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/a/"
            + path
            + "/v/"
            + value
            + talbeTixApplication.getStatusQuery();
  }

  public static String getBrandTrackUrl(TalbeTixApplication talbeTixApplication, String trackId, String action, String value) {
    // Shares the "/a/" and "/v/" layout with getLegacyApiUrl, but puts the track id after
    // "brandTrack" and sends the token and location as query parameters instead of path segments.
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/brandTrack/" + trackId + "/key/YOUR_API_KEY/a/" + action + "/v/" + value + talbeTixApplication.getStatusQuery() + "&ud=" + talbeTixApplication.getBridgeToken() + "&geo=" + talbeTixApplication.getLocationText();
  }

  public static String getLoginUrl(TalbeTixApplication talbeTixApplication) {
    // Like the register and password URLs, this one includes neither the bridge token nor the
    // location text.
    return getBackend() + "/app/accounts/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/login" + talbeTixApplication.getStatusQuery();
  }

  public static String getPairingsUrl(TalbeTixApplication talbeTixApplication, String wineId) {
    // Pairings uses the guide area and has no key segment; the wine id comes before the token and
    // location segments.
    return getBackend() + "/app/guide/" + talbeTixApplication.getAppVersion() + "/pairings/" + wineId + "/ud/" + talbeTixApplication.getBridgeToken() + "/geo/" + talbeTixApplication.getLocationText() + talbeTixApplication.getStatusQuery();
  }

  public static String getPasswordUrl(TalbeTixApplication talbeTixApplication) {
    // This is the only accounts URL built here without a key segment.
    return getBackend() + "/app/accounts/" + talbeTixApplication.getAppVersion() + "/pw" + talbeTixApplication.getStatusQuery();
  }

  public static String getOrderUrl(TalbeTixApplication talbeTixApplication, String orderNumber) {
    // The order number is the last path segment, placed after the location and before the status
    // query.
    return getBackend() + "/app/trans/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/order/"
            + orderNumber
            + talbeTixApplication.getStatusQuery();
  }

  public static String getProfileUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/accounts/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/profile" + talbeTixApplication.getStatusQuery()
            + "&ud=" + talbeTixApplication.getBridgeToken()
            + "&geo=" + talbeTixApplication.getLocationText();
  }

  public static String getRegisterUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/accounts/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/register" + talbeTixApplication.getStatusQuery();
  }

  public static String getDeleteWineUrl(TalbeTixApplication talbeTixApplication) {
    // The token follows the operation name directly, with no "/ud/" marker and no location;
    // getPutSavedWinesUrl and getSaveWineUrl use the same layout.
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/deleteWine/" + talbeTixApplication.getBridgeToken() + talbeTixApplication.getStatusQuery();
  }

  public static String getHvUpdateUrl(TalbeTixApplication talbeTixApplication) {
    // Here the version comes after "db/hvUpdate" rather than right after "/api/", and no token or
    // location is sent.
    return getBackend() + "/api/db/hvUpdate/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY" + talbeTixApplication.getStatusQuery();
  }

  public static String getForYouUrl(TalbeTixApplication talbeTixApplication) {
    // The profile-area builders for "foryou", "recommendations", "subscription" and "freescans"
    // differ only in their last path segment.
    return getBackend() + "/app/profile/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/foryou"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getRecommendationsUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/profile/"
            + talbeTixApplication.getAppVersion()
            + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/recommendations"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getSubscriptionUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/profile/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/subscription"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getAwsSnsTokenUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/push/"
            + talbeTixApplication.getAppVersion()
            + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/awssnstoken"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getPutSavedWinesUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/putSavedWines/" + talbeTixApplication.getBridgeToken() + talbeTixApplication.getStatusQuery();
  }

  public static String getSaveWineUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/saveWine/" + talbeTixApplication.getBridgeToken() + talbeTixApplication.getStatusQuery();
  }

  public static String getSaveWineGeoUrl(TalbeTixApplication talbeTixApplication) {
    // Identical to getSaveWineUrl except for the trailing "geo" query parameter, which also relies
    // on the status query having opened the query string.
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/saveWine/" + talbeTixApplication.getBridgeToken() + talbeTixApplication.getStatusQuery() + "&geo" + "=" + talbeTixApplication.getLocationText();
  }

  public static String getScansUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/scans"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getSearchUrl(TalbeTixApplication talbeTixApplication) {
    // Search includes no key, token or location segment.
    return getBackend() + "/app/search/" + talbeTixApplication.getAppVersion() + "/query" + talbeTixApplication.getStatusQuery();
  }

  public static String getFreeScansUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/profile/" + talbeTixApplication.getAppVersion() + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/freescans"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getSqliteUrl(TalbeTixApplication talbeTixApplication) {
    // The version comes before the "db/sqlite" segments here, the reverse of the order in
    // getHvUpdateUrl.
    return getBackend() + "/api/" + talbeTixApplication.getAppVersion() + "/db/sqlite/key/YOUR_API_KEY" + talbeTixApplication.getStatusQuery();
  }

  public static String getCheckUrl(TalbeTixApplication talbeTixApplication) {
    // Uses the takeover area like getTakeoverUrl, but ends in "check" and takes no code or
    // notification flags.
    return getBackend() + "/app/takeover/"
            + talbeTixApplication.getAppVersion()
            + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/check"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getRestoreUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/trans/"
            + talbeTixApplication.getAppVersion()
            + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/restore"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getUserStateUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/accounts/"
            + talbeTixApplication.getAppVersion()
            + "/key/YOUR_API_KEY/ud/"
            + talbeTixApplication.getBridgeToken()
            + "/geo/"
            + talbeTixApplication.getLocationText()
            + "/userState"
            + talbeTixApplication.getStatusQuery();
  }

  public static String getVersionUrl(TalbeTixApplication talbeTixApplication) {
    return getBackend() + "/app/version/" + talbeTixApplication.getAppVersion() + talbeTixApplication.getStatusQuery();
  }
}
