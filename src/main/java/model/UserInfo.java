/*
 * Serializable account record holding status, origin, platform, signature, username, uuid and
 * wallet strings.
 */
package model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String account_status;
    public String from;
    public String platform;
    public String signature;
    public String username;
    public String uuid;
    public String wallet;
}
