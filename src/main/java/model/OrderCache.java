/*
 * Serializable record of one payment order: string fields for product, price, ids, times, uuid and
 * channel, plus notified and lock booleans. Each setter except setProductId returns this, so calls
 * can be chained. OrderCacheBuilder holds its own defaults and copies every field into a new
 * OrderCache through these setters in build().
 */
package model;

import java.io.Serializable;

public class OrderCache implements Serializable {
    /**
     * An instance made with new directly has every string field null, unlike one made by the
     * builder.
     */
    private String productId ;
    private String price;
    private String orderId ;
    private String extInfo ;
    private String createTime;
    private String orderTime;
    private String uuid ;
    private String channel;
    private boolean notified;
    private boolean lock ;

    public String getChannel() {
        return this.channel;
    }

    /**
     * The price is kept as a string and is never parsed here.
     */
    public String getPrice() {
        return this.price;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public String getExtInfo() {
        return this.extInfo;
    }

    public boolean getLock() {
        return this.lock;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getOrderTime() {
        return this.orderTime;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getUuid() {
        return this.uuid;
    }

    public boolean isNotified() {
        return this.notified;
    }

    public OrderCache setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public OrderCache setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public OrderCache setExtInfo(String extInfo) {
        this.extInfo = extInfo;
        return this;
    }

    public OrderCache setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public OrderCache setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public OrderCache setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public OrderCache setOrderTime(String orderTime) {
        this.orderTime = orderTime;
        return this;
    }

    public OrderCache setPrice(String price) {
        this.price = price;
        return this;
    }


    /**
     * Returns void, so a chain of setters cannot continue past it; build() calls it as its own
     * statement.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public OrderCache setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, the booleans included, each value wrapped in single quotes.
        return "OrderCache{productId='" + this.productId + "'orderId='" + this.orderId + '\'' + ", extInfo='" + this.extInfo + '\'' + ", createTime='" + this.createTime + '\'' + ", orderTime='" + this.orderTime + '\'' + ", uuid='" + this.uuid + '\'' + ", channel='" + this.channel + '\'' + ", price='" + this.price+ '\'' + ", notified='" + this.notified + '\'' + ", lock='" + this.lock + '\'' + '}';
    }

    /**
     * The builder's string fields start as "" except price, which stays null unless setPrice is
     * called.
     */
    public static class OrderCacheBuilder {
        private String productId = "";
        private String orderId = "";
        private String extInfo = "";
        private String createTime = "";
        private String orderTime = "";
        private String uuid = "";
        private String channel = "";
        private String price;
        /**
         * The builder has no setNotified, so every built cache starts with notified false; only
         * OrderCache.setNotified can change it afterwards.
         */
        private boolean notified = false;
        private boolean lock = false;

        public OrderCacheBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public OrderCacheBuilder setCreateTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public OrderCacheBuilder setExtInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public OrderCacheBuilder setLock(boolean lock) {
            this.lock = lock;
            return this;
        }

        public OrderCacheBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }


        public OrderCacheBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public OrderCacheBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }


        public OrderCacheBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        /**
         * Each call creates a new OrderCache, so one builder can produce several independent
         * copies. Example: new OrderCacheBuilder().setOrderId("42").build() gives orderId "42",
         * the other strings "", price null, and notified and lock false.
         */
        public OrderCache build() {
            OrderCache orderCache = new OrderCache();
            orderCache.setProductId(this.productId);
            orderCache.setExtInfo(this.extInfo);
            orderCache.setCreateTime(this.createTime);
            orderCache.setOrderId(this.orderId);
            orderCache.setOrderTime(this.orderTime);
            orderCache.setUuid(this.uuid);
            orderCache.setNotified(this.notified);
            orderCache.setChannel(this.channel);
            orderCache.setPrice(this.price);
            orderCache.setLock(this.lock);
            return orderCache;
        }
    }
}
