package com.api.dao;

/**
 * The type ApiManager hands out for its FoursquareDAOImpl.
 */
public interface FoursquareDAO {
}
