/*
 * Holds a merchant as parsed from a search or a detail answer. Its boxed fields stay null when the
 * backend leaves them out.
 */
package com.api.model;

import java.util.List;

/**
 * A merchant; its products come only when they are asked for.
 */
public class Merchant extends BaseEntity {

    /**
     * The id is a Long, while merchantTypeId is a String and so cannot be compared with it
     * directly.
     */
    private Long id;
    private String name;
    private String merchantTypeId;
    /**
     * Boxed Double values, so missing coordinates read as null rather than 0.0.
     */
    private Double latitude;
    private Double longitude;
    private String postCode;
    private String city;
    private String externalId;
    /**
     * This stays null unless the detail call asked for products. Callers that index it, as Example
     * does with get(0), need a non-empty list.
     */
    private List<Product> products;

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

    public String getMerchantTypeId() {
        return merchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        this.merchantTypeId = merchantTypeId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns the list the object holds, not a copy.
     */
    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
