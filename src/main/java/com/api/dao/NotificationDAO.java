package com.api.dao;

/**
 * The type ApiManager hands out for its NotificationDAOImpl.
 */
public interface NotificationDAO {
}
