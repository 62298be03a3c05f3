/*
 * Moves the logged-in user to and from the single user row, flattening the first address into four
 * columns. The two has...Changed methods compare an updated user with the current one field by
 * field. They use TextUtils.equals, which treats two nulls as equal but null and "" as different.
 * Personal fields and the address are compared separately, and neither method looks at id.
 */
package com.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user. The "user" table keeps one row of it, with its first address in the row.
 */
public class User extends BaseEntity {

    private Long id;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private String email;
    private List<ProfileAddress> addresses;

    public User() {
    }

    /**
     * Rebuilds a user from a row, producing at most one address.
     */
    public User(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        firstName = c.getString(c.getColumnIndexOrThrow("firstName"));
        lastName = c.getString(c.getColumnIndexOrThrow("lastName"));
        mobilePhone = c.getString(c.getColumnIndexOrThrow("mobilePhone"));
        email = c.getString(c.getColumnIndexOrThrow("email"));
        ProfileAddress address = new ProfileAddress();
        address.setStreet(c.getString(c.getColumnIndexOrThrow("street")));
        address.setNumber(c.getString(c.getColumnIndexOrThrow("number")));
        address.setPostCode(c.getString(c.getColumnIndexOrThrow("postCode")));
        address.setCity(c.getString(c.getColumnIndexOrThrow("city")));
        // The list is made only when some address column is non-null. Street "Main" with the rest
        // null gives a one-address list; all four null leave addresses null, not empty.
        if (address.getStreet() != null || address.getNumber() != null
                || address.getPostCode() != null || address.getCity() != null) {
            addresses = new ArrayList<ProfileAddress>();
            addresses.add(address);
        }
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("mobilePhone", mobilePhone);
        values.put("email", email);
        // Only the first address is written. Without one, the four columns are not put at all: an
        // insert leaves them NULL, and an update leaves their old values in place.
        ProfileAddress address = firstAddress(this);
        if (address != null) {
            values.put("street", address.getStreet());
            values.put("number", address.getNumber());
            values.put("postCode", address.getPostCode());
            values.put("city", address.getCity());
        }
        return values;
    }

    /**
     * Does not read this; it compares the two given users. Changes to id or to the addresses are
     * not counted here.
     */
    public boolean hasUserInfoChanged(User updated, User current) {
        return !TextUtils.equals(updated.firstName, current.firstName)
                || !TextUtils.equals(updated.lastName, current.lastName)
                || !TextUtils.equals(updated.mobilePhone, current.mobilePhone)
                || !TextUtils.equals(updated.email, current.email);
    }

    /**
     * Only the first address counts, and only when the updated user has one.
     */
    public boolean hasUserAddressChanged(User updated, User current) {
        ProfileAddress newAddress = firstAddress(updated);
        ProfileAddress oldAddress = firstAddress(current);
        // With no address on the updated user, the result is false even when the current user has
        // one. Dropping an address therefore never reports a change.
        if (newAddress == null) {
            return false;
        }
        // A first address on the updated user but none on the current one counts as changed.
        // Otherwise any of the four fields differing does.
        return oldAddress == null
                || !TextUtils.equals(newAddress.getStreet(), oldAddress.getStreet())
                || !TextUtils.equals(newAddress.getNumber(), oldAddress.getNumber())
                || !TextUtils.equals(newAddress.getPostCode(), oldAddress.getPostCode())
                || !TextUtils.equals(newAddress.getCity(), oldAddress.getCity());
    }

    private static ProfileAddress firstAddress(User user) {
        // A null list and an empty list both give null, so callers check a single case.
        return user.addresses == null || user.addresses.isEmpty() ? null : user.addresses.get(0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<ProfileAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<ProfileAddress> addresses) {
        this.addresses = addresses;
    }
}
