/*
 * Names the two third-party login providers as lowercase constants.
 */
package login;

public enum LoginType {
    facebook,discord
}
