package sdk.api;

import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.listener.IMSListener;

import util.PrefsStore;

/**
 * SDK全局配置项
 */
public class SdkConfig {
    /**
     * appId, appToken and sessionKey are null until assigned; the other strings start with
     * non-null defaults.
     */
    public static String appId;
    public static String appToken;
    public static String loginUrl = "";
    public static String deviceType = "0";
    public static String orderPrefix = "";
    public static String platformCode = "0";
    public static boolean debugEnabled = false;
    public static boolean autoLoginEnabled = true;
    public static boolean analyticsEnabled = true;
    public static boolean crashReportEnabled = true;
    public static String sessionKey;
    public static String uuid = "";
    public static String username = "";
    public static boolean guestModeEnabled = true;
    public static String sdkVersion = "3.9.2";       // SDK版本号
    public static String serverId = "";
    public static MSPublisherChannel publisherChannel = MSPublisherChannel.google;
    public static PrefsStore prefsStore;            // 本地持久化存储工具
    public static String platformName = "unknown";
    public static String deviceModel = "unknown";
    public static String uaid = "";
    /**
     * Unlike every other member, listener is an instance field, so each SdkConfig object holds its
     * own.
     */
    public IMSListener listener;                    // SDK统一监听器
}
