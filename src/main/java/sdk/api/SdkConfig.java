/*
 * Holds the SDK's settings as public static fields that AccountRequests reads directly when it
 * builds requests, such as appId, uaid, versionName, deviceType, uuid and username. Any code can
 * change them, and a change shows in every request built afterwards.
 */
package sdk.api;

import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.listener.IMSListener;

import util.PrefsStore;

/**
 * SDK全局配置项
 */
public class SdkConfig {
    /**
     * appId, appToken and versionName are null until assigned; the other strings start with
     * non-null defaults.
     */
    public static String appId;
    public static String appToken;
    public static String loginUrl = "";
    public static String deviceType = "0";
    public static String facebookAppId = "";
    public static String productPrice = "0";
    public static boolean loggedIn = false;
    public static boolean statisticsEnabled = true;
    public static boolean hideNavEnabled = true;
    public static boolean singleActivity = true;
    public static String versionName;
    public static String uuid = "";
    public static String username = "";
    public static boolean noticeEnabled = true;
    public static String sdkVersion = "3.9.2";       // SDK版本号
    public static String serverId = "";
    public static MSPublisherChannel publisherChannel = MSPublisherChannel.google;
    /**
     * Starts as null until code assigns a store.
     */
    public static PrefsStore prefsStore;            // 本地持久化存储工具
    public static String serverName = "unknown";
    public static String roleName = "unknown";
    public static String uaid = "";
    /**
     * Unlike every other field, listener is an instance field, so it belongs to a SdkConfig object
     * rather than being set globally.
     */
    public IMSListener listener;                    // SDK统一监听器
}
