package com.api.dao;

/**
 * The type ApiManager hands out for its ParkingSessionDAOImpl.
 */
public interface ParkingSessionDAO {
}
