package com.api.model;

/**
 * The answer to a check-in or check-out: the check-in status that follows it.
 */
public class MerchatCheckInOut extends MerchantCheckInStatus {
}
