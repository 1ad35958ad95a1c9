/*
 * Holds the server hosts and some UI settings as process-wide static state. Every endpoint getter
 * appends a fixed path to the host current at call time. setHostType switches both hosts together
 * by region, while the package-private setApiHost lets SdkInitializer replace only the API host.
 * Passport endpoints use the /rest/v2.1/ prefix and most others /rest/v2/; the event, service-init
 * and stats URLs are built on serviceHost.
 */
package config;

import com.syrelia.sdk.enums.HostType;

public class HostConfig {

    /**
     * The defaults equal the pro_hk branch of setHostType, so an untouched config and
     * setHostType(pro_hk) yield the same URLs.
     */
    public static HostType hostType = HostType.pro_hk;
    private static String apiHost = "https://api.region-a.example";
    private static String serviceHost = "https://events.region-a.example";

    public static boolean sandboxEnabled = false;
    public static boolean loggingEnabled = false;
    /**
     * These three are filled from the init reply in SdkInitializer and stay empty until it
     * succeeds.
     */
    public static String facebookPage = "";
    public static String userCenter = "";
    public static String customerService = "";
    public static boolean showBrandLogo = false;

    /**
     * Changes apiHost only; serviceHost keeps its region value, so API and event URLs can then
     * point at different hosts.
     */
    static void setApiHost(String url) {
        HostConfig.apiHost = url;
    }

    /**
     * Returns the host plus "/rest/v2/" with a trailing slash, so callers append a path without a
     * leading slash.
     */
    public static String getApiBase() {
        return apiHost + "/rest/v2/";
    }

    public static String getMessagesUrl() {
        return apiHost + "/rest/v2/messages";
    }


    public static String getFacebookLoginUrl() {
        return apiHost + "/rest/v2.1/passport/login_facebook";
    }

    public static String getResetPasswordUrl() {
        return apiHost + "/rest/v2/passport/reset";
    }
    public static String getGooglePlayNotifyUrl() {
        return apiHost + "/rest/v2/pay/notify/GooglePlay";
    }
    public static String getOrderCreateUrl() {
        return apiHost + "/rest/v2/order/create";
    }
    public static String getOrderIdUrl() {
        return apiHost + "/rest/v2/order/id";
    }
    public static String getGoogleLoginUrl() {
        return apiHost+"/rest/v2.1/passport/login_google";
    }
    public static String getGooglePassportUrl() {
        return apiHost+"/rest/v2.1/passport/google";
    }
    public static String getAndroidLogUrl() {
        return  apiHost+"/rest/v2/log/android";
    }
    public static String getSigninUrl() {
        return apiHost+"/rest/v2.1/passport/signin";
    }
    public static String getMolPayUrl() {
        return  apiHost+"/rest/v2/pay/mol";
    }
    public static String getOneStoreNotifyUrl() {
        return apiHost+"/rest/v2/pay/notify/OneStore";
    }
    public static String getPayUrl() {
        return apiHost+"/rest/v2/pay";
    }
    public static String getSignupUrl() {
        return  apiHost+"/rest/v2.1/passport/signup";
    }
    public static String getTryUrl(){
        return apiHost+"/rest/v2.1/passport/try";
    }
    public static String getEventUrl(){
        return  serviceHost+"/api/v1/service/event";
    }
    public static String getServiceInitUrl() {
        return serviceHost+"/api/v1/service/init";
    }
    public static String getStatsInitUrl() {
        return serviceHost+"/api/v1/stats/init";
    }
    public static String getAgreementUrl() {
        return apiHost+"/rest/v2/games/agreement";
    }

    public static String getApiHost() {
        return apiHost;
    }

    public static String getAmazonNotifyUrl() {
        return apiHost+"/rest/v2/pay/notify/Amazon";
    }
    public static String getAccountCheckUrl() {
        return apiHost+"/rest/v2.1/passport/check";
    }
    public static String getSamsungNotifyUrl() {
        return apiHost+"/rest/v2/pay/notify/Samsung";
    }
    /**
     * Any type other than pro_hk and pro_vg is recorded but leaves both hosts unchanged. URLs
     * already copied elsewhere, such as SdkInitializer's host list, are not updated.
     */
    public static void setHostType(HostType hostType) {
        HostConfig.hostType = hostType;
        switch (hostType) {
            case pro_hk:
                apiHost = "https://api.region-a.example";
                serviceHost = "https://events.region-a.example";
                break;
            case pro_vg:
                apiHost = "https://api.region-b.example";
                serviceHost = "https://events.region-b.example";
                break;
            default:
                break;
        }
    }
}
