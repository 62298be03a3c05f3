package com.api.dao;

/**
 * The type ApiManager hands out for its CatalogDAOImpl.
 */
public interface CatalogDAO {
}
