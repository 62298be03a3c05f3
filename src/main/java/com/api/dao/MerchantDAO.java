package com.api.dao;

import com.api.listener.DataLoadListener;
import com.api.listener.DataLoader;
import com.api.model.MerchantType;

import java.util.List;

/**
 * Access to merchant types and merchants; methods that return a DataLoader answer through their
 * listener, the others read the local store directly.
 */
public interface MerchantDAO {
	public DataLoader getMerchantTypes(final double latitude, final double longitude, final DataLoadListener callback);

	/**
	 * Takes the whole list in its new order, so callers pass every type and not just the two being
	 * swapped.
	 */
	public DataLoader reorderMerchantTypeBySwaping(List<MerchantType> list, DataLoadListener dataLoadListener);	

	public MerchantType getMerchantTypeById(int merchantTypeId);

	/**
	 * Reads from the local database only, with no network request.
	 */
	public List<MerchantType> getActiveMerchantTypeFromDb();
	
	public DataLoader getMerchants(final String postCode, final double latitude, final double longitude, final String city, final String searchTerm, final List<String> merchantTypeIds, final DataLoadListener callback);
	
	/**
	 * Each getMerchants overload takes the parameters of the one before it and one more at the
	 * end; the shorter ones pass null for the rest.
	 */
	public DataLoader getMerchants(final String postCode, final double latitude, final double longitude, final String city, final String searchTerm, final List<String> merchantTypeIds, final DataLoadListener callback, Integer limit);	
		
	public DataLoader getMerchantsByExternalId(final Integer limit, final String externalId, final DataLoadListener callback, Boolean includeScanMerchant);

	public DataLoader getMerchants(String postCode, double latitude, double longitude, String city, String searchTerm, List<String> merchantTypeIds, DataLoadListener callback, Integer limit, String externalId);
		
	public DataLoader getMerchants(String postCode, double latitude, double longitude, String city, String searchTerm, List<String> merchantTypeIds, DataLoadListener callback, Integer limit, String externalId, Integer offset, Boolean includeOffers);

	/**
	 * Same as the overload above, with one extra flag at the end, sent as isScan.
	 */
	public DataLoader getMerchants(String postCode,
			double latitude, double longitude, String city, String searchTerm, List<String> merchantTypeIds, DataLoadListener callback, Integer limit, String externalId, Integer offset, Boolean includeOffers, Boolean includeScanMerchant);
	
	/**
	 * The Boolean flags choose which extra data is requested along with the merchant detail.
	 */
	public DataLoader getMerchantDetail(String merchantId, final Boolean includeCategories, final Boolean includeProducts, final DataLoadListener callback, final Boolean includeOffers);
	
	public DataLoader getMerchantShopStatus(String merchantId, DataLoadListener callback);
	
	public DataLoader getClusterMerchant(final String topRightLatLong, final String bottomLeftLatLong, Integer maxResult, final List<String> merchantTypeIds, final DataLoadListener callback);

	public DataLoader merchantCheckinStatus(String merchantId, DataLoadListener dataLoadListener);
	
	/**
	 * One call both checks in and checks out, chosen by checkIn, while merchantCheckOut below
	 * only checks out.
	 */
	public DataLoader merchantCheckin(boolean checkIn, String merchantId, double latitude, double longitude, DataLoadListener dataLoadListener);

	public DataLoader merchantCheckOut(String merchantId, DataLoadListener dataLoadListener);
}
