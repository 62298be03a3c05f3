/*
 * One type serves both for the cart returned by getShoppingCart and addProductToBasket and for the
 * order returned by checkout. Only status and id tell them apart to a caller.
 */
package com.api.model;

import java.util.List;

/**
 * A cart or an order. The merchant type is set by the library from its stored types, not sent.
 */
public class Order extends BaseEntity {

    private Long id;
    private String status;
    private Long merchantId;
    /**
     * The type's id as a String, kept next to the enum below. MerchantTypeEnum.fromName gives null
     * for a type name the library does not know.
     */
    private String merchantTypeId;
    /**
     * May be null. Example calls size() on it directly, so it relies on the backend always sending
     * a list.
     */
    private List<OrderItem> orderItems;
    private MerchantType.MerchantTypeEnum merchantType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantTypeId() {
        return merchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        this.merchantTypeId = merchantTypeId;
    }

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public MerchantType.MerchantTypeEnum getMerchantType() {
        return merchantType;
    }

    public void setMerchantType(MerchantType.MerchantTypeEnum merchantType) {
        this.merchantType = merchantType;
    }
}
