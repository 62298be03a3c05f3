package com.api.model;

/**
 * A chosen value of a product option, and how many times it is chosen.
 */
public class ProductOptionValue extends BaseEntity {

    private String id;
    private int quantity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
