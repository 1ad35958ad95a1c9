/*
 * Serializable pair of an order id and its signature.
 */
package model;

import java.io.Serializable;

public class OrderResult implements Serializable {
    public String order_id;
    public String signature;
}
