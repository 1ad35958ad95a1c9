/*
 * Static, mutable product code used as the Amazon SKU, plus an order ID.
 */
package amazon.billing;

/**
 * 商品ID管理类
 */
public class ProductIds {
    public static String productCode = "0001";
    public static String currentOrderId;
}
