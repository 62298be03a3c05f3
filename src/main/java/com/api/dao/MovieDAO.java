package com.api.dao;

/**
 * The type ApiManager hands out for its MovieDAOImpl.
 */
public interface MovieDAO {
}
