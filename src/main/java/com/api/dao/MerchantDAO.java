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
	
	public DataLoader getMerchants(final String searchText, final double latitude, final double longitude, final String sortBy, final String sortOrder, final List<String> ids, final DataLoadListener callback);
	
	/**
	 * Parameter order differs between the getMerchants overloads, and several share their leading
	 * types, so callers have to match the full signature.
	 */
	public DataLoader getMerchants(final String name, final double lat, final double lon, final String operationalStatus, final String operationalType, final List<String> merchantTypeIds, final DataLoadListener callback, Integer externalId);	
		
	public DataLoader getMerchantsByExternalId(final Integer externalId, final String source, final DataLoadListener callback, Boolean includeShops);

	public DataLoader getMerchants(String searchTerm, double latitude, double longitude, String sortBy, String sortOrder, List<String> merchantTypeIds, DataLoadListener callback, Integer distance, String name);
		
	public DataLoader getMerchants(String searchTerm, double latitude, double longitude, String filter, String icsAwareFilter, List<String> merchantTypeIds, DataLoadListener callback, Integer offset, String sortBy, Integer pageSize, Boolean isDelivery);

	/**
	 * Same as the overload above, with one extra flag at the end for the ThuisAfgehaald listing.
	 */
	public DataLoader getMerchants(String searchTerm,
			double latitude, double longitude, String filter, String icsAwareFilter, List<String> merchantTypeIds, DataLoadListener callback, Integer offset, String sortBy, Integer pageSize, Boolean isDelivery, Boolean isForThuisAfgehaald);
	
	/**
	 * The Boolean flags choose which extra data is requested along with the merchant detail.
	 */
	public DataLoader getMerchantDetail(String merchantId, final Boolean includeMerchantService, final Boolean includeOpeningHour, final DataLoadListener callback, final Boolean appendMerchantTypeParam);
	
	public DataLoader getMerchantShopStatus(String merchantId, DataLoadListener callback);
	
	public DataLoader getClusterMerchant(final String clusterMerchantType, final String clusterMerchantValue, Integer merchantId, final List<String> merchantTypeList, final DataLoadListener callback);

	public DataLoader merchantCheckinStatus(String id, DataLoadListener dataLoadListener);
	
	/**
	 * One call both checks in and checks out, chosen by checkIn, while merchantCheckOut below
	 * works from a check-in id.
	 */
	public DataLoader merchantCheckin(boolean checkIn, String id, double latitude, double longitude, DataLoadListener dataLoadListener);

	public DataLoader merchantCheckOut(String checkInId, DataLoadListener dataLoadListener);
}
