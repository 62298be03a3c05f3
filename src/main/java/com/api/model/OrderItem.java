/*
 * Holds one line of the cart and moves it to and from an orderItem row.
 */
package com.api.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A line of a cart; the "orderItem" table mirrors the current cart's lines.
 */
public class OrderItem extends BaseEntity {

    private Long id;
    private String productId;
    /**
     * A primitive int, so a line without a quantity reads as 0, not null.
     */
    private int quantity;

    public OrderItem() {
    }

    public OrderItem(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        productId = c.getString(c.getColumnIndexOrThrow("productId"));
        quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        // A null id is stored as NULL in the INTEGER PRIMARY KEY column, and SQLite then assigns a
        // new rowid for it.
        values.put("id", id);
        values.put("productId", productId);
        values.put("quantity", quantity);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
