package com.api.model;

/**
 * Whether the user is checked in at a merchant.
 */
public class MerchantCheckInStatus extends BaseEntity {

    /**
     * Primitive, so false until set.
     */
    private boolean checkedIn;

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }
}
