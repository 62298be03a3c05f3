package com.api.dao;

/**
 * The type ApiManager hands out for its CouponDAOImpl.
 */
public interface CouponDAO {
}
