package com.api.dao;

/**
 * The type ApiManager hands out for its AppVersionDAOImpl.
 */
public interface AppVersionDAO {
}
