/*
 * Holds a product as listed in a merchant's detail, with boxed ids that stay null when absent.
 */
package com.api.model;

/**
 * A product a merchant sells.
 */
public class Product extends BaseEntity {

    /**
     * A Long, whereas OrderItem.productId is a String, so matching a cart line to its product
     * needs a conversion.
     */
    private Long id;
    private String name;
    private String categoryId;
    /**
     * A Long, the same type as Merchant.id, so the two can be compared with equals.
     */
    private Long merchantId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }
}
