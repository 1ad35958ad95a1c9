package model;

/**
 * Mutable global state shared across the SDK. currency stays null until assigned and is read by
 * Analytics.logPurchase2.
 */
public class SdkConstants {

    public static String deviceId = "";
    public static String appId = "";
    public static String appSecret = "";
    public static String channel = "";
    public static String status = "0";
    public static String currency;
}
