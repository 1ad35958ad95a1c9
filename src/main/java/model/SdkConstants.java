package model;

/**
 * Mutable global state shared across the SDK. currency stays null until assigned and is read by
 * Analytics.logPurchase.
 */
public class SdkConstants {

    public static String assessCtrl = "";
    public static String noticeContent = "";
    public static String noticeUrl = "";
    public static String noticeForce = "";
    public static String csCtrl = "0";
    public static String currency;
}
