package com.api.model;

/**
 * How an order reaches the customer, such as delivery or pick-up.
 */
public class FulfillmentMethod extends BaseEntity {

    /**
     * A text id, unlike the Long ids of merchants and products.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
