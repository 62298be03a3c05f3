package com.api.dao;

/**
 * The type ApiManager hands out for its TicketDAOImpl.
 */
public interface TicketDAO {
}
