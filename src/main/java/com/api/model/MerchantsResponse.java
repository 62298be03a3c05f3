package com.api.model;

import java.util.List;

/**
 * A page of merchants found by a search.
 */
public class MerchantsResponse extends BaseEntity {

    /**
     * Null until set; check before iterating.
     */
    private List<Merchant> merchants;

    public List<Merchant> getMerchants() {
        return merchants;
    }

    public void setMerchants(List<Merchant> merchants) {
        this.merchants = merchants;
    }
}
