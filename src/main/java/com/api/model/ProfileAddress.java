/*
 * Holds one address of the profile. Unlike the models around it, it does not extend BaseEntity,
 * and User keeps only the first one in its table row.
 */
package com.api.model;

/**
 * An address of the user's profile.
 */
public class ProfileAddress {

    private String street;
    private String number;
    private String postCode;
    private String city;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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
}
