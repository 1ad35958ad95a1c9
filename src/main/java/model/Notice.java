/*
 * Serializable notice with text, link, force flag and an int show switch.
 */
package model;

import java.io.Serializable;

public class Notice implements Serializable {
    public String content;
    public String force;
    public String href;
    public int show;
}
