package com.api.model;

/**
 * The merchants inside a part of the map.
 */
public class MerchantClusterResponse extends MerchantsResponse {
}
