package com.api.dao;

/**
 * The type ApiManager hands out for its FavouriteDAOImpl.
 */
public interface FavouriteDAO {
}
