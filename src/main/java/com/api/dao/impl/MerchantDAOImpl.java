package com.api.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.api.dao.BaseDAO;
import com.api.dao.MerchantDAO;
import com.api.listener.DataLoadListener;
import com.api.listener.DataLoader;
import com.api.model.Merchant;
import com.api.model.MerchantCheckInStatus;
import com.api.model.MerchantClusterResponse;
import com.api.model.MerchantType;
import com.api.model.MerchantTypeResponse;
import com.api.model.MerchantsResponse;
import com.api.model.MerchatCheckInOut;
import com.api.network.HttpConnector;
import com.api.network.parser.MOJsonParser;
import com.api.utils.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The Class MerchantDAOImpl.
 */
public class MerchantDAOImpl extends BaseDAO implements MerchantDAO {

  /** The Constant TAG. */
  private static final String TAG = MerchantDAOImpl.class.getSimpleName();

  /** The merchant type map. */
  private Map<String, MerchantType> merchantTypeMap = new HashMap<String, MerchantType>();

  /**
   * Instantiates a new merchant dao impl.
   *
   * @param connector
   *          the connector
   * @param mOpenHelper
   *          the m open helper
   * @param baseUrl
   *          the base url
   */
  public MerchantDAOImpl(HttpConnector connector,
      SQLiteOpenHelper mOpenHelper,
      String baseUrl) {
    super(connector, mOpenHelper, baseUrl);
  }

  /**
   * Filter merchant type.
   *
   * @param merchantType
   *          the merchant type
   * @return true, if successful
   */
  private boolean filterMerchantType(MerchantType merchantType) {
    // Returns true only for types whose name resolves through MerchantTypeEnum.fromName. Null
    // types and names it does not know are rejected.
    if (merchantType == null) {
      return false;
    }
    MerchantType.MerchantTypeEnum typeEnum =
        MerchantType.MerchantTypeEnum.fromName(merchantType.getType());
    if (typeEnum != null) {
      return true;
    }

    return false;
  }

  /**
   * Merchant type request to update list of merchant type data on caller request.
   *
   * @param latitude
   *          is Latitude for current location
   * @param longitude
   *          is Longitude for current location
   * @param listener
   *          DataLoadListener
   * @return DataLoader will be return to maintain async task objects and notify data loading to
   *         caller
   */
  @Override
  public DataLoader getMerchantTypes(final double latitude, final double longitude,
      final DataLoadListener listener) {
    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {

            try {
              MerchantTypeResponse entity =
                  (MerchantTypeResponse) connector.executeRequest(baseUrl
                      + "catalog/merchantTypes?location="
                      + URLEncoder.encode(latitude + "," + longitude,"UTF-8"),
                      "GET", null, null,
                      new MOJsonParser(MerchantTypeResponse.class));
              // Only the list is returned. A null response or a null list sends onPostExecute to
              // the fallback branch that serves the cached data.
              return entity == null ? null : entity.getMerchantTypes();

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }
          }

          @Override
          protected void onPostExecute(Object result) {

            List<MerchantType> merchantTypeFromServer = (List<MerchantType>) result;
            if (merchantTypeFromServer != null) {
              /** update list of merchants if user not done any reorder */
              if (getMerchantTypeFromDb() == null
                  || isUserOrder()) {
                /** make order to 0 for default set by backend */
                for (MerchantType merchantType : merchantTypeFromServer) {
                  // A user order of 0 marks the server's default order. getMerchantTypeFromDb and
                  // isUserOrder both check for this value, and getMerchantTypeFromDb then sorts by
                  // display order instead.
                  merchantType.setUserOrder(0);
                }
                if (mOpenHelper != null) {
                  try {
                    bulkInsert("merchantType",
                        merchantTypeFromServer);
                  } catch (SQLiteConstraintException ex) {
                    errorMessage = ex.getMessage();
                  }
                }
                if (listener != null) {
                  // Listeners always get the filtered active list from the database, not the raw
                  // server list. Types whose name is not a known MerchantTypeEnum are dropped
                  // there.
                  listener.onDataLoad(getActiveMerchantTypeFromDb());
                }
              }
              else if (listener != null) {
                // An error left from the request means the merge is skipped and only onError is
                // sent. In this branch onDataLoad is not called at all.
                if (TextUtils.isEmpty(errorMessage)) {
                  /** update existing list of merchants if user done any reorder */
                  List<MerchantType> merchantTypeListDB = getMerchantTypeFromDb();
                  // Server types are matched to cached rows with MerchantType.equals. Each match
                  // is replaced by the server object and flagged as updated, and unmatched server
                  // types are appended. Cached rows that the server no longer returns keep
                  // isUpdated false and are left out of the rewrite below.
                  for (int i = 0; i < merchantTypeFromServer.size(); i++) {
                    MerchantType serverObj = merchantTypeFromServer.get(i);
                    boolean isFound = false;
                    for (int j = 0; j < merchantTypeListDB.size(); j++) {
                      MerchantType dbObj = merchantTypeListDB.get(j);
                      if (serverObj.equals(dbObj)) {
                        dbObj = serverObj;
                        dbObj.setUpdated(true);
                        merchantTypeListDB.set(j, dbObj);
                        isFound = true;
                        break;
                      }
                    }
                    if (!isFound) {
                      serverObj.setUpdated(true);
                      merchantTypeListDB.add(serverObj);
                    }
                  }
                  List<MerchantType> tempList = new ArrayList<MerchantType>();
                  /** Insert only merchant types returned by the server into database */
                  for (int i = 0; i < merchantTypeListDB.size(); i++) {
                    MerchantType merchantType = merchantTypeListDB.get(i);
                    if (merchantType.isUpdated()) {
                      // Order numbers are given again in list order from 1, so the user's order
                      // for surviving types is kept. New server types follow at the end: with
                      // three kept types and one new type, the new one gets order 4.
                      merchantType.setUserOrder(tempList.size() + 1);
                      tempList.add(merchantType);
                    }
                  }
                  if (tempList != null && tempList.size() > 0) {
                    try {
                      bulkInsert("merchantType", tempList);
                    } catch (SQLiteConstraintException ex) {
                      errorMessage = ex.getMessage();
                    }
                  }
                  listener.onDataLoad(getActiveMerchantTypeFromDb());
                }
                else {
                  listener.onError(errorMessage);
                }
              }
            } else {
              if (listener != null) {
                // When the request fails, the error is reported first and then the cached active
                // types are still delivered. The listener therefore gets both onError and
                // onDataLoad.
                if (!TextUtils.isEmpty(errorMessage)) {
                  listener.onError(errorMessage);
                }
                listener.onDataLoad(getActiveMerchantTypeFromDb());
              }
            }

          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Request to reorder Merchant Type list by swapping.
   *
   * @param merchantTypeList
   *          List of Merchant Type
   * @param listener
   *          is listener
   * @return DataLoader which will be returned to caller once processing completes.
   */
  @Override
  public DataLoader reorderMerchantTypeBySwaping(final List<MerchantType> merchantTypeList,
      final DataLoadListener listener) {
    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            if (mOpenHelper != null) {
              try {
                // Order numbers follow the list position, starting at 1, so the caller's list
                // order becomes the stored order. Because none of them is 0, later server
                // refreshes go through the merge path and keep this order.
                for (int i = 0; i < merchantTypeList.size(); i++) {
                  merchantTypeList.get(i).setUserOrder((i + 1));
                }
                if (mOpenHelper != null) {
                  try {
                    bulkInsert("merchantType",
                        merchantTypeList);
                  } catch (SQLiteConstraintException ex) {
                    errorMessage = ex.getMessage();
                  }
                }
              } catch (SQLiteConstraintException ex) {
                Log.e(TAG, ex.getMessage());
                errorMessage = ex.getMessage();
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                // This returns the full cached list, including inactive types, ordered by how the
                // rows are read. It is not the filtered list.
                listener.onDataLoad(getMerchantTypeFromDb());
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();
    return loader;
  }

  /**
   * Request to get merchant type by Id.
   *
   * @param typeId
   *          is ID of the merchant type
   * @return merchant type object
   */
  @Override
  public MerchantType getMerchantTypeById(int typeId) {
    // The map is keyed by the id as a String, so the int is turned into a string before the
    // lookup. On a miss the map is rebuilt from the database and checked once more. A null result
    // means the id is not stored.
    MerchantType type = merchantTypeMap.get(typeId + "");
    if (type == null) {
      getMerchantTypeFromDb();
      type = merchantTypeMap.get(String.valueOf(typeId));
    }
    return type;
  }

  /**
   * Checks if is user order.
   *
   * @return true, if is user order
   */
  private boolean isUserOrder() {
    // Only the first row returned is checked. A user order of 0 on it counts as the server default
    // for the whole table. An empty table, or a row that fails to read, returns false.
    Cursor c = query("merchantType", null, null, null, null);
    MerchantType merchantType = null;
    if (c != null && c.getCount() > 0) {
      try {
        if (c.moveToFirst()) {
          merchantType = new MerchantType(c);
        }
      } catch (Exception e) {
        Log.e(TAG, "Error on looping over merchant type by Id ", e);
      } finally {
        c.close();
      }
    }

    if (merchantType != null
        && merchantType.getUserOrder() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Request to get Merchant type LIST from database.
   *
   * @return Merchant Type List
   */
  private List<MerchantType> getMerchantTypeFromDb() {
    if (mOpenHelper == null) {
      return null;
    }
    List<MerchantType> merchantTypeList = null;
    Cursor c = query("merchantType", null, null, null, null);
    /** Collection is cleared to be filled with new list of merchant type from database */
    merchantTypeMap.clear();
    if (c != null && c.getCount() > 0) {
      try {
        merchantTypeList = new ArrayList<MerchantType>();
        if (c.moveToFirst()) {
          do {
            MerchantType merchantType = new MerchantType(c);
            merchantTypeList.add(merchantType);
            merchantTypeMap.put(merchantType.getId(), merchantType);
          } while (c.moveToNext());
        }

      } catch (Exception e) {
        Log.e(TAG, "Error on looping over merchant type", e);
      } finally {
        c.close();
      }
    } else if (c != null) {
      c.close();
    }

    /** sorted list incase user have not done any reorder */
    if (merchantTypeList != null && merchantTypeList.size() > 0) {
      MerchantType merchantType = merchantTypeList.get(0);
      if (merchantType.getUserOrder() != null
          && merchantType.getUserOrder() == 0) {
        Collections.sort(merchantTypeList, displayOrderComparator);
      }
    }
    return merchantTypeList;
  }

  /** The display order comparator. */
  private static final Comparator<MerchantType> displayOrderComparator =
      new Comparator<MerchantType>() {
        @Override
        public int compare(MerchantType o1, MerchantType o2) {
          // Both display orders must be non-null, or compareTo throws.
          return o1.getDisplayOrder().compareTo(o2.getDisplayOrder());
        }
      };

  /**
   * Request to get Merchant type LIST from database with filter active merchant type.
   *
   * @return Merchant Type List
   */
  @Override
  public List<MerchantType> getActiveMerchantTypeFromDb() {
    List<MerchantType> merchantTypeList = null;
    // Only rows with active = 1 are read, and of those only types that pass filterMerchantType are
    // kept and put into the id map. Returns null when no rows match, not an empty list.
    Cursor c =
        query("merchantType", null, "active =? ",
            new String[] {"1"}, null);
    /** Collection is cleared to be filled with new list of merchant type from database */
    merchantTypeMap.clear();
    if (c != null && c.getCount() > 0) {
      try {
        merchantTypeList = new ArrayList<MerchantType>();
        if (c.moveToFirst()) {
          do {
            MerchantType merchantType = new MerchantType(c);
            if (filterMerchantType(merchantType)) {
              merchantTypeList.add(merchantType);
              merchantTypeMap.put(merchantType.getId(), merchantType);
            }
          } while (c.moveToNext());
        }

      } catch (Exception e) {
        Log.e(TAG, "Error on looping over merchant type", e);
      } finally {
        c.close();
      }
    } else if (c != null) {
      c.close();
    }

    return merchantTypeList;
  }

  /**
   * Merchants .
   *
   * @param postCode
   *          for filter merchant by postal code. Optional
   * @param latitude
   *          current location
   * @param longitude
   *          current location
   * @param searchTerm
   *          to search merchant, optional
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return DataLoader
   */
  public DataLoader getMerchants(String postCode, double latitude, double longitude, String city,
      String searchTerm,
      List<String> merchantTypeIds, final DataLoadListener listener) {

    return getMerchants(postCode, latitude, longitude, city, searchTerm, merchantTypeIds, listener,
        null);

  }

  /**
   * Merchants .
   *
   * @param postCode
   *          for filter merchant by postal code. Optional
   * @param latitude
   *          current location
   * @param longitude
   *          current location
   * @param searchTerm
   *          to search merchant, optional
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return DataLoader
   */
  public DataLoader getMerchants(String postCode, double latitude, double longitude, String city,
      String searchTerm,
      List<String> merchantTypeIds, final DataLoadListener listener, final Integer limit) {

    return getMerchants(postCode, latitude, longitude, city, searchTerm, merchantTypeIds, listener,
        limit, null);

  }

  public DataLoader getMerchantsByExternalId(final Integer limit, final String externalId,
      final DataLoadListener listener, final Boolean includeScanMerchant) {
    // This searches only by external id. No location, text or type filters are passed, and
    // includeOffers and offset stay unset.
    return getMerchants(null, 0, 0, null, null, null, listener,
        limit, externalId, null, null, includeScanMerchant);
  }

  /**
   * Merchants .
   *
   * @param postCode
   *          for filter merchant by postal code. Optional
   * @param latitude
   *          current location
   * @param longitude
   *          current location
   * @param searchTerm
   *          to search merchant, optional
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return DataLoader
   */
  public DataLoader getMerchants(String postCode, double latitude, double longitude, String city,
      String searchTerm,
      List<String> merchantTypeIds, final DataLoadListener listener, final Integer limit,
      final String externalId) {

    return getMerchants(postCode, latitude, longitude, city, searchTerm, merchantTypeIds, listener,
        limit, externalId, null, null);

  }

  /**
   * Merchants .
   *
   * @param postCode
   *          for filter merchant by postal code. Optional
   * @param latitude
   *          current location
   * @param longitude
   *          current location
   * @param searchTerm
   *          to search merchant, optional
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return DataLoader
   */
  public DataLoader getMerchants(String postCode, double latitude, double longitude, String city,
      String searchTerm,
      List<String> merchantTypeIds, final DataLoadListener listener, final Integer limit,
      final String externalId, final Integer offset, final Boolean includeOffers) {

    return getMerchants(postCode, latitude, longitude, city, searchTerm, merchantTypeIds, listener,
        limit, externalId, offset, includeOffers, null);

  }

  /**
   * Merchants .
   *
   * @param postCode
   *          for filter merchant by postal code. Optional
   * @param latitude
   *          current location
   * @param longitude
   *          current location
   * @param searchTerm
   *          to search merchant, optional
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return DataLoader
   */
  public DataLoader getMerchants(String postCode, double latitude, double longitude, String city,
      String searchTerm,
      List<String> merchantTypeIds, final DataLoadListener listener, final Integer limit,
      final String externalId, final Integer offset, final Boolean includeOffers,
      final Boolean includeScanMerchant) {

    final List<NameValuePair> params = new ArrayList<NameValuePair>();
    if (!TextUtils.isEmpty(searchTerm)) {
      params.add(new BasicNameValuePair("term", searchTerm));
    }
    if (!TextUtils.isEmpty(externalId)) {
      params.add(new BasicNameValuePair("externalIds", externalId));
    }
    if (!TextUtils.isEmpty(postCode)) {
      params.add(new BasicNameValuePair("postCode", postCode));
    }
    if (!TextUtils.isEmpty(city)) {
      params.add(new BasicNameValuePair("city", city));
    }
    
    // A location is sent unless it is 0,0, which means no location:
    // getMerchantsByExternalId passes 0,0 for this reason.
    if (latitude != 0 || longitude != 0) {
      params.add(new BasicNameValuePair("location", latitude + "," + longitude));
    }
    // A null or non-positive limit leaves the parameter out, while an offset of 0 is still sent.
    if (limit != null && limit > 0) {
      params.add(new BasicNameValuePair("limit", limit.toString()));
    }
    if (offset != null) {
      params.add(new BasicNameValuePair("offset", offset.toString()));
    }

    if (includeOffers != null) {
      params.add(new BasicNameValuePair("includeOffers", includeOffers.toString()));
    }
    if (includeScanMerchant != null) {
      params.add(new BasicNameValuePair("isScan", includeScanMerchant.toString()));
    }

    // Type ids are ignored when an external id is given. Otherwise they are joined with commas,
    // for example ["3","7"] becomes "3,7". An empty or null list leaves the parameter out.
    if (TextUtils.isEmpty(externalId)) {
      String ids = "";
      if (merchantTypeIds != null && merchantTypeIds.size() > 0) {

        for (String id : merchantTypeIds) {
          if (ids.length() > 0) {
            ids += "," + id;
          }
          else {
            ids += id;
          }
        }
        params.add(new BasicNameValuePair("merchantTypeIds", ids));
      }
    }

    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              return connector.executeRequest(
                  baseUrl + "catalog/merchants",
                  "GET", params, null,
                  new MOJsonParser(MerchantsResponse.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }
          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              // Success is judged only by errorMessage being empty, so a null result with no error
              // is still delivered through onDataLoad.
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Merchant detail request to get detail for Merchant using ID.
   *
   * @param merchantId
   *          Merchant ID required to get detail for merchant
   * @param includeCategories
   *          optional json param it will add categories to response object
   * @param includeProducts
   *          optional json param it will add products to the response object
   * @param listener
   *          DataLoadListener
   * @return data loader
   */
  @Override
  public DataLoader getMerchantDetail(final String merchantId,
      final Boolean includeCategories,
      final Boolean includeProducts, final DataLoadListener listener,
      final Boolean includeOffers) {

    final List<NameValuePair> params = new ArrayList<NameValuePair>();
    if (includeCategories != null) {
      params.add(new BasicNameValuePair("includeCategories", includeCategories.toString()));
    }
    if (includeProducts != null) {
      params.add(new BasicNameValuePair("includeProducts", includeProducts.toString()));
    }
    if (includeOffers != null) {
      params.add(new BasicNameValuePair("includeOffers", includeOffers.toString()));
    }
    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              return connector.executeRequest(
                  baseUrl + "catalog/merchant/" + merchantId,
                  "GET", params, null,
                  new MOJsonParser(Merchant.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }
          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Merchant Shop Status request to get Merchant Shop Status for Merchant using ID.
   *
   * @param merchantId
   *          Merchant ID required to get detail for merchant
   * @param listener
   *          DataLoadListener
   * @return data loader
   */
  @Override
  public DataLoader getMerchantShopStatus(final String merchantId, final DataLoadListener listener) {

    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              String jsonString =
                  connector.executeRequest(
                      baseUrl + "catalog/merchant/" + merchantId + "/status",
                      "GET", null, null);
              if (TextUtils.isEmpty(jsonString)) {
                return null;
              }
              JSONObject jsonObj = new JSONObject(jsonString);
              // Returns a Boolean: optBoolean gives false when "isOpen" is missing. An empty
              // response body returns null without setting errorMessage.
              return jsonObj.optBoolean("isOpen");

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }

          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Merchants cluster request to get Merchant list by cluster view on map.
   *
   * @param topRightLatLong
   *          Right corner of the map
   * @param bottomLeftLatLong
   *          left bottom of the map
   * @param maxResult
   *          maximum merchant
   * @param merchantTypeIds
   *          optional
   * @param listener
   *          DataLoadListener
   * @return data loader
   */
  @Override
  public DataLoader getClusterMerchant(String topRightLatLong,
      String bottomLeftLatLong, Integer maxResult, List<String> merchantTypeIds,
      final DataLoadListener listener) {
    final List<NameValuePair> params = new ArrayList<NameValuePair>();
    if (!TextUtils.isEmpty(bottomLeftLatLong)) {
      params.add(new BasicNameValuePair("startRange", bottomLeftLatLong));
    }
    if (!TextUtils.isEmpty(topRightLatLong)) {
      params.add(new BasicNameValuePair("endRange", topRightLatLong));
    }

    // A null or zero maxResults falls back to 25. Negative values are passed through unchanged.
    if (maxResult != null && maxResult != 0) {
      params.add(new BasicNameValuePair("maxResults", maxResult.toString()));
    }
    else {
      params.add(new BasicNameValuePair("maxResults", "25"));
    }

    String ids = "";
    if (merchantTypeIds != null && merchantTypeIds.size() > 0) {

      for (String id : merchantTypeIds) {
        if (ids.length() > 0) {
          ids += "," + id;
        }
        else {
          ids += id;
        }
      }
      params.add(new BasicNameValuePair("merchantTypeIds", ids));
    }

    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              return connector.executeRequest(
                  baseUrl + "catalog/merchant/clusters",
                  "GET", params, null,
                  new MOJsonParser(MerchantClusterResponse.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }
          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Merchant Checkin Status request to get Merchant Checkin Status for Merchant using ID.
   *
   * @param merchantId
   *          Merchant ID required to get detail for merchant
   * @param listener
   *          DataLoadListener
   * @return data loader
   */
  @Override
  public DataLoader merchantCheckinStatus(final String merchantId, final DataLoadListener listener) {

    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              return connector.executeRequest(
                      baseUrl + "merchant/checkin/" + merchantId + "/status",
                      "GET", null, null,
                      new MOJsonParser(MerchantCheckInStatus.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }

          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  @Override
  public DataLoader merchantCheckin(final boolean isCheckin, final String merchantId,
      final double latitude, final double longitude,
      final DataLoadListener listener) {
    final List<NameValuePair> params = new ArrayList<NameValuePair>();

    // Coordinates and the flag are always sent, with no positivity check, unlike getMerchants. A
    // flag of true means check in.
    params.add(new BasicNameValuePair("longitude", longitude + ""));
    params.add(new BasicNameValuePair("latitude", latitude + ""));
    params.add(new BasicNameValuePair("flag", String.valueOf(isCheckin)));
    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              return connector.executeRequest(
                      baseUrl + "merchant/checkin/" + merchantId,
                      "PUT", params, null,
                      new MOJsonParser(MerchatCheckInOut.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }

          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }

  /**
   * Merchant Checkout request for Merchant using ID.
   *
   * @param merchantId
   *          Merchant ID required to get detail for merchant
   * @param listener
   *          DataLoadListener
   * @return data loader
   */
  @Override
  public DataLoader merchantCheckOut(final String merchantId, final DataLoadListener listener) {
    DataLoader loader =
        new DataLoader() {

          @Override
          public Object doDBCall() {
            try {
              // Checkout uses DELETE on the same path that merchantCheckin uses with PUT.
              return connector.executeRequest(
                      baseUrl + "merchant/checkin/" + merchantId,
                      "DELETE", null, null,
                      new MOJsonParser(MerchantCheckInStatus.class));

            } catch (Exception e) {
              Log.e(TAG, e.getMessage());
              errorMessage = e.getMessage();
              return null;
            }

          }

          @Override
          protected void onPostExecute(Object result) {
            if (listener != null) {
              if (TextUtils.isEmpty(errorMessage)) {
                listener.onDataLoad(result);
              }
              else {
                listener.onError(errorMessage);
              }
            }
          }
        };
    loader.executeAsync();

    return loader;
  }
}
