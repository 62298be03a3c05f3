package com.api.dao.tb;

/**
 * The type ApiManager hands out for its TBRestaurantsDAOImpl.
 */
public interface TBRestaurantsDAO {
}
