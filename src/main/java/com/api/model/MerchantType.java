/*
 * Moves a merchant type between three forms: the parsed backend value, a merchantType row
 * (getDbContentValues out, the Cursor constructor back in), and an identity based on id alone. The
 * row keeps the backend's displayOrder and the user's userOrder side by side.
 */
package com.api.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A kind of merchant. The "merchantType" table keeps every type the backend gave, with the order
 * the user chose (0 while the backend's display order applies).
 */
public class MerchantType extends BaseEntity {

    /**
     * The kinds of merchant the library can order from.
     */
    public enum MerchantTypeEnum {
        SHOP, TB;

        /**
         * The constant of that name, ignoring case; null for a name the library does not know.
         */
        public static MerchantTypeEnum fromName(String name) {
            // A linear, case-insensitive scan: "shop" and "SHOP" both give SHOP. A null name
            // matches nothing, because equalsIgnoreCase(null) is false, so the result is null.
            for (MerchantTypeEnum value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    private String id;
    private String type;
    private String name;
    private Integer displayOrder;
    private boolean active;
    private Integer userOrder;
    /**
     * Not written by getDbContentValues, so a type read back from the table always has updated
     * false.
     */
    private boolean updated;

    public MerchantType() {
    }

    public MerchantType(Cursor c) {
        id = c.getString(c.getColumnIndexOrThrow("id"));
        type = c.getString(c.getColumnIndexOrThrow("type"));
        name = c.getString(c.getColumnIndexOrThrow("name"));
        displayOrder = c.getInt(c.getColumnIndexOrThrow("displayOrder"));
        // The flag is stored as 1 or 0, and any stored value other than 1 reads back as false.
        active = c.getInt(c.getColumnIndexOrThrow("active")) == 1;
        userOrder = c.getInt(c.getColumnIndexOrThrow("userOrder"));
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("name", name);
        // A null displayOrder or userOrder is stored as SQL NULL, because ContentValues accepts a
        // null Integer.
        values.put("displayOrder", displayOrder);
        values.put("active", active ? 1 : 0);
        values.put("userOrder", userOrder);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts. Two types with id "3" but different names or orders are equal, which
        // is why bulkInsert's conflicts and list lookups go by id.
        return o instanceof MerchantType && id != null && id.equals(((MerchantType) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal types land in the same hash bucket.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getUserOrder() {
        return userOrder;
    }

    public void setUserOrder(int userOrder) {
        this.userOrder = userOrder;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
