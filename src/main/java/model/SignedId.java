/*
 * Serializable pair of an id and its signature.
 */
package model;

import java.io.Serializable;

public class SignedId implements Serializable {
    public String id;
    public String signature;
}
