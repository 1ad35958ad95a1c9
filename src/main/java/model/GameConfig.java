/*
 * Serializable holder of per-game settings, mostly plain strings, plus a Notice, a server list and
 * integer Facebook and Google auth switches.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

public class GameConfig implements Serializable {
    public String app_id;
    public String app_logo;
    public String assess_ctrl;
    public long cache_time;
    public String cs_ctrl;
    public String customer;
    public String facebook_page;
    public String game_name;
    public String login_portal;
    public String min_level;
    public Notice notice;
    public String sandbox_version;
    public ArrayList<String> servers;
    public String user_center;
    public String verify_mode;
    public String verify_version;
    public String facebook_soical_login;
    /**
     * The auth switches are ints that stay 0 unless a value is set.
     */
    public int facebook_auth = 0;
    public int google_auth = 0;
}
