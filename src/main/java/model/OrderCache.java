package model;

import java.io.Serializable;

/**
 * Serializable cached order. All fields are private and reached through the getters and setters
 * below.
 */
public class OrderCache implements Serializable {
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

    /**
     * Setters return this so calls can be chained. setProductId is the exception and returns void.
     */
    public OrderCache setChannel(String str) {
        this.channel = str;
        return this;
    }

    public OrderCache setCreateTime(String str) {
        this.createTime = str;
        return this;
    }

    public OrderCache setExtInfo(String str) {
        this.extInfo = str;
        return this;
    }

    public OrderCache setLock(boolean z) {
        this.lock = z;
        return this;
    }

    public OrderCache setNotified(boolean z) {
        this.notified = z;
        return this;
    }

    public OrderCache setOrderId(String str) {
        this.orderId = str;
        return this;
    }

    public OrderCache setOrderTime(String str) {
        this.orderTime = str;
        return this;
    }

    public OrderCache setPrice(String str) {
        this.price = str;
        return this;
    }


    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain.
     */
    public void setProductId(String str) {
        this.productId = str;
    }

    public OrderCache setUuid(String str) {
        this.uuid = str;
        return this;
    }

    /**
     * Lists every field, including price, notified and lock.
     */
    @Override
    public String toString() {
        return "OrderCache{productId='" + this.productId + "'orderId='" + this.orderId + '\'' + ", extInfo='" + this.extInfo + '\'' + ", createTime='" + this.createTime + '\'' + ", orderTime='" + this.orderTime + '\'' + ", uuid='" + this.uuid + '\'' + ", channel='" + this.channel + '\'' + ", price='" + this.price+ '\'' + ", notified='" + this.notified + '\'' + ", lock='" + this.lock + '\'' + '}';
    }

    /**
     * The builder's string fields start as "" except price, which stays null unless setPrice2 is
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
        private boolean notified = false;
        private boolean lock = false;

        public OrderCacheBuilder setChannel2(String channel2) {
            this.channel = channel2;
            return this;
        }

        public OrderCacheBuilder setCreateTime2(String str) {
            this.createTime = str;
            return this;
        }

        public OrderCacheBuilder setExtInfo2(String str) {
            this.extInfo = str;
            return this;
        }

        public OrderCacheBuilder setLock2(boolean z) {
            this.lock = z;
            return this;
        }

        public OrderCacheBuilder setOrderId2(String str) {
            this.orderId = str;
            return this;
        }


        public OrderCacheBuilder setPrice2(String str) {
            this.price = str;
            return this;
        }

        public OrderCacheBuilder setProductId2(String str) {
            this.productId = str;
            return this;
        }


        public OrderCacheBuilder setUuid2(String str) {
            this.uuid = str;
            return this;
        }

        /**
         * The builder has no setters for orderTime or notified, so built objects always get their
         * initial values "" and false.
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
