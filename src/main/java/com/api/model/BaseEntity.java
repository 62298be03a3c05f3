package com.api.model;

/**
 * The base of every model that HttpConnector parses a response into.
 */
public abstract class BaseEntity {
}
