/*
 * Keeps one Amazon session in static fields. setUserId builds a new instance with country "GB" and
 * stores the ID statically, so getUserId on any instance returns the most recently set ID.
 */
package amazon.billing;

/**
 * 亚马逊会话状态缓存
 */
public class AmazonUserSession {

    public static AmazonUserSession current; // 最近创建的会话
    private static String userId;
    private static String countryCode;  // 国家码

    private AmazonUserSession(String userId, String countryCode) {
        AmazonUserSession.userId = userId;
        AmazonUserSession.countryCode = countryCode;
    }

    // 获取用户ID
    public String getUserId() {
        return userId;
    }

    // 创建会话并返回传入的ID
    public static String setUserId(String userId) {
        current = new AmazonUserSession(userId, "GB");
        AmazonUserSession.userId = userId;
        return userId;
    }
}
