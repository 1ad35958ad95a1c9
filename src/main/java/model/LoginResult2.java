/*
 * Serializable login response; fastjson maps the JSON key "new", a Java keyword, onto isNew.
 */
package model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class LoginResult2 implements Serializable {
    @JSONField(name = "new")
    public int isNew;
    public String signature;
    public String token;
    public String username;
}
