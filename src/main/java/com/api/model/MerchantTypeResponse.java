/*
 * Wraps the backend's list of merchant types, which stays null when the answer has no such list.
 */
package com.api.model;

import java.util.List;

/**
 * The backend's list of merchant types.
 */
public class MerchantTypeResponse extends BaseEntity {

    private List<MerchantType> merchantTypes;

    public List<MerchantType> getMerchantTypes() {
        return merchantTypes;
    }

    public void setMerchantTypes(List<MerchantType> merchantTypes) {
        this.merchantTypes = merchantTypes;
    }
}
