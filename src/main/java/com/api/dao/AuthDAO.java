package com.api.dao;

/**
 * The type ApiManager hands out for its AuthDAOImpl.
 */
public interface AuthDAO {
}
