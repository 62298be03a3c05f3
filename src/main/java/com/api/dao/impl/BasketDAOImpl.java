/*
 * Keeps a shopping cart on the Mobile Backend in step with the app, for both SHOP carts (cart/...
 * paths) and TB carts (thuisbezorgd/... paths). Each remote operation builds its request
 * parameters, wraps its HTTP request(s) in a DataLoader started with executeAsync, and reports the
 * parsed result or the error message to the optional listener. Calls that load or change the cart
 * pass the returned Order to updateShoppingCart. That method replaces the shared shoppingCart
 * field and rewrites the local orderItem table from the Order's items. The fulfillment calls and
 * checkoutShoppingCart hand their result on without touching that cache. updateQuantity,
 * updateShoppingCartItem, checkoutShoppingCart and cancelCheckout read the cached cart's merchant
 * type to choose between the TB and SHOP endpoints, so a cart must be cached before they are
 * called.
 */
package com.api.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.api.dao.BaseDAO;
import com.api.dao.BasketDAO;
import com.api.listener.DataLoadListener;
import com.api.listener.DataLoader;
import com.api.model.BaseEntity;
import com.api.model.FulfillmentMethod;
import com.api.model.MerchantType;
import com.api.model.Order;
import com.api.model.OrderItem;
import com.api.model.Product;
import com.api.model.ProductOptionValue;
import com.api.network.HttpConnector;
import com.api.network.parser.MOJsonParser;
import com.api.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Basket Data Access Object implementation which can perform all the shopping cart operations in
 * Mobile Backend.It also keeps a local cache of {@link Order} object along with its items.
 */
public class BasketDAOImpl extends BaseDAO implements BasketDAO {

    private static final String TAG = BaseDAO.class.getSimpleName();

    /**
     * The last cart Order cached by updateShoppingCart. It is null before the first successful
     * load, and again after a successful call that returned null. Every write goes through
     * updateShoppingCart. The routing methods read its merchant type, and the TB item endpoints
     * read its merchant id.
     */
    private Order shoppingCart;

    /**
     * Instantiates a new basket dao impl.
     * 
     * @param connector
     *            the connector
     * @param helper
     *            the helper
     * @param baseUrl
     *            the base url
     */
    public BasketDAOImpl(HttpConnector connector, SQLiteOpenHelper helper, String baseUrl) {
        // Every endpoint below is formed by appending a relative path such as cart straight onto
        // baseUrl, with no separator added.
        super(connector, helper, baseUrl);
    }

    /**
     * Each branch starts its loader before returning it, so the request is already under way when
     * the caller receives it. The chosen add path decides how quantity and options are encoded for
     * that cart.
     */
    public DataLoader addProductToBasket(MerchantType.MerchantTypeEnum type, Product product,
            Integer quantity, Map<String, List<ProductOptionValue>> options,
            DataLoadListener listener) {
        DataLoader loader = null;
        // The SHOP path is taken only when the cached cart is already SHOP and the requested type
        // is SHOP. A TB request always goes to the TB cart, whatever the cart holds. Every other
        // combination, such as a SHOP request while the cart is TB, resets the cart before adding.
        // A cart not loaded yet is added to as it stands on the server.
        if ((shoppingCart == null || type.equals(shoppingCart.getMerchantType()))
                && MerchantType.MerchantTypeEnum.SHOP.equals(type)) {
            loader = addProductToMOCart(product, quantity, options, listener);
        } else if (type.equals(MerchantType.MerchantTypeEnum.TB)) {
            loader = addProductToTBCart(product, options, quantity, listener);
        } else {
            loader = resetAndAddItemToCart(product, quantity, options, listener);
        }

        return loader;
    }

    /**
     * Changes only the count of an existing item and leaves its options as they are:
     * overwriteOptions is passed as false and no options are sent. A quantity of zero or below
     * removes the item instead; for example, quantity 0 on a TB cart calls
     * deleteTBShoppingCartItem.
     */
    public DataLoader updateQuantity(OrderItem orderItem, Integer quantity, DataLoadListener listener) {
        DataLoader loader = null;
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            if (quantity <= 0) {
                loader = deleteTBShoppingCartItem(orderItem, listener);
            } else {

                loader = updateTBShoppingCartItem(orderItem, quantity, null, listener, false);
            }
        } else {
            // Any merchant type other than TB, including a null one, is handled as a SHOP cart.
            if (quantity <= 0) {
                loader = deleteMOCartItem(orderItem, listener);
            } else {
                loader = updateMOCartItem(orderItem, quantity, null, listener, false);
            }
        }
        return loader;
    }

    /**
     * Uses the same routing as updateQuantity, but passes overwriteOptions as true so the given
     * options replace the item's current ones. A null or empty options map still sends the
     * overwrite flag, with no option values.
     */
    public DataLoader updateShoppingCartItem(OrderItem orderItem, Integer quantity,
            Map<String, List<ProductOptionValue>> options, DataLoadListener listener) {
        DataLoader loader = null;
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            if (quantity <= 0) {
                loader = deleteTBShoppingCartItem(orderItem, listener);
            } else {

                loader = updateTBShoppingCartItem(orderItem, quantity, options, listener, true);
            }
        } else {
            if (quantity <= 0) {
                loader = deleteMOCartItem(orderItem, listener);
            } else {
                loader = updateMOCartItem(orderItem, quantity, options, listener, true);
            }
        }
        return loader;
    }

    /**
     * Loads the SHOP cart with a GET on cart. includeProducts is added as a request parameter only
     * when it is non-null. SHOP is the type applied when the merchant type cannot be resolved from
     * the response.
     */
    public DataLoader getShoppingCart(Boolean includeProducts, DataLoadListener listener) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (includeProducts != null) {
            params.add(new BasicNameValuePair("includeProducts", includeProducts
                    .toString()));

        }
        return getShoppingCart(baseUrl + "cart", params, listener,
                MerchantType.MerchantTypeEnum.SHOP);
    }

    /**
     * Shared GET helper. merchantTypeEnum is only the fallback that updateShoppingCart applies
     * when neither the order nor the local merchantType table gives a type.
     */
    private DataLoader getShoppingCart(final String url, final List<NameValuePair> params,
            final DataLoadListener listener, final MerchantType.MerchantTypeEnum merchantTypeEnum) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {

                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(url, HttpGet.METHOD_NAME, params, null,
                            mParser);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    // errorMessage is the only failure signal onPostExecute checks; HttpConnector
                    // gives each failure a message, so a failure keeps the cached cart.
                    errorMessage = e.getMessage();
                }
                return response;
            }

            // The cache is refreshed before the listener is called, so a listener that reads
            // getShoppingCart() or hasProduct() sees the new cart.
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, merchantTypeEnum);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };

        loader.executeAsync();
        return loader;
    }
    
    /**
     * Synchronized so that two loaders finishing together cannot interleave the field assignment
     * and the table rewrite. A null result clears the cached cart but leaves the orderItem table
     * as it was, so getTotalOrderItemCount still counts the rows stored before.
     */
    private synchronized  void updateShoppingCart(BaseEntity result,
            final MerchantType.MerchantTypeEnum merchantTypeEnum) {
        if (result != null) {
            shoppingCart = (Order) result;

            // When the cart has items, the table is rewritten from them; when it has none, the
            // table is emptied so the stored rows match an empty cart. Both paths skip the
            // database when there is no open helper.
            if (shoppingCart.getOrderItems() != null && shoppingCart.getOrderItems().size() > 0) {
                insertShoppingList(shoppingCart.getOrderItems());
            } else {
                if (mOpenHelper != null) {
                    delete("orderItem", null, null);
                }
            }
            // The type id is looked up in the local merchantType table, and a matching row
            // overrides whatever merchant type the parsed order carried.
            if (shoppingCart.getMerchantTypeId() != null) {
                MerchantType mType = getMerchantTypeById(shoppingCart.getMerchantTypeId());
                if (mType != null) {
                    shoppingCart.setMerchantType(MerchantType.MerchantTypeEnum.fromName(mType
                            .getType()));
                }
            }
            // Precedence is: the merchantType row, then a type the response already carried, then
            // the caller's fallback, then SHOP. For example, a TB delete whose response has no
            // merchantTypeId and no type ends up cached as TB.
            if (shoppingCart.getMerchantType() == null) {
                shoppingCart.setMerchantType(merchantTypeEnum == null ? MerchantType.MerchantTypeEnum.SHOP
                        : merchantTypeEnum);
            }
        } else {
            shoppingCart = null;
        }
    }

    /**
     * Builds a MerchantType from the first row matching the id; the do-while returns on its first
     * pass, so later rows are never read. Returns null when there is no row or the row fails to
     * build, and closes the cursor on every path that received one.
     */
    private MerchantType getMerchantTypeById(String merchantTypeId) {
        Cursor c = query("merchantType", null, "id =? ",
                new String[] {
                    merchantTypeId
                }, null);
        if (c != null) {
            if (c.getCount() > 0) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            return new MerchantType(c);

                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error on looping over merchant type", e);
                } finally {
                    c.close();
                }
            } else {
                c.close();
            }
        }
        return null;
    }

    /**
     * Replaces all rows of the orderItem table with the given items: everything is deleted first,
     * then one row is inserted per item. An exception is logged and swallowed, so rows inserted
     * before the failure stay and the remaining items are missing from the table.
     */
    private void insertShoppingList(List<OrderItem> orderItems) {
        try {
            if (mOpenHelper != null) {
                delete("orderItem", null, null);
                for (OrderItem orderItem : orderItems) {
                    insert("orderItem", orderItem.getDbContentValues());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Counts units, not lines, and reads the orderItem table rather than the cached Order: rows
     * with quantities 2 and 3 give 5. Returns 0 with no open helper, a null cursor or an empty
     * table. A row that fails to load ends the loop and keeps the partial sum.
     */
    public int getTotalOrderItemCount() {
        int itemCount = 0;
        if (mOpenHelper != null) {
            Cursor c = query("orderItem", null, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    try {
                        if (c.moveToFirst()) {
                            do {
                                // Each row is rebuilt as an OrderItem only to read its quantity.
                                OrderItem mOrderItem = new OrderItem(c);
                                itemCount += mOrderItem.getQuantity();
                            } while (c.moveToNext());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error on looping over OrderItem item count", e);
                    } finally {
                        c.close();
                    }
                } else {
                    c.close();
                }
            }
        }
        return itemCount;
    }

    /**
     * Scans the cached cart for every item of the product, so a product added with different
     * options yields several items. Returns an empty list, never null, when no cart or no items
     * are cached.
     */
    public List<OrderItem> getOrderItemByProductId(String productId) {
        List<OrderItem> orderItemList = new ArrayList<OrderItem>();
        if (shoppingCart != null && shoppingCart.getOrderItems() != null) {
            for (OrderItem orderItem : shoppingCart.getOrderItems()) {
                if (orderItem.getProductId().equals(productId)) {
                    orderItemList.add(orderItem);
                }
            }
        }
        return orderItemList;

    }

    /**
     * Sums the quantities of all cached items for the product: two items of it with quantities 1
     * and 2 give 3. Returns 0 when no cart is cached.
     */
    public int getQuantityForProduct(String productId) {
        int itemCount = 0;
        if (shoppingCart != null && shoppingCart.getOrderItems() != null) {
            for (OrderItem orderItem : shoppingCart.getOrderItems()) {
                if (orderItem.getProductId().equals(productId)) {
                    itemCount += orderItem.getQuantity();
                }
            }
        }
        return itemCount;

    }

    /**
     * True only when a cart is cached and holds at least one item. It reads the cached Order, not
     * the table.
     */
    public boolean hasProduct() {
        if (shoppingCart != null && shoppingCart.getOrderItems() != null
                && shoppingCart.getOrderItems().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached Order field itself, not a copy. It is null until a cart call has
     * succeeded.
     */
    public Order getShoppingCart() {
        return shoppingCart;
    }

    /**
     * Sends a bare POST to cart, the same call resetAndAddItemToCart makes before adding. The
     * returned Order is cached with SHOP as the fallback type.
     */
    public DataLoader resetShoppingCart(final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {

                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(baseUrl + "cart",
                            HttpPost.METHOD_NAME, null, null, mParser);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.SHOP);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };

        loader.executeAsync();
        return loader;
    }

    /**
     * Sends the chosen fulfillment group: optionId as a request parameter when it is non-null, and
     * jsonParams serialized by Jackson as a JSON array of objects in the body. The parsed Order
     * goes to the listener only and the cached cart is not updated, so a caller that needs it
     * refreshed must load the cart again.
     */
    public DataLoader fulFillmentGroupSelection(String optionId,
            final List<Map<String, String>> jsonParams, final DataLoadListener listener) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (optionId != null) {
            params.add(new BasicNameValuePair("optionId", optionId));
        }

        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    String jsonData = null;
                    // A null list sends no body rather than an empty JSON array.
                    if (jsonParams != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                                false);
                        jsonData = mapper.writeValueAsString(jsonParams);
                    }
                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(
                            baseUrl + "cart/fulfillment/group",
                            HttpPost.METHOD_NAME, params, jsonData, mParser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Sends a GET on cart/fulfillment/option/{optionId} and parses the response as a
     * FulfillmentMethod instead of an Order. The id is appended to the path as given, and nothing
     * is cached.
     */
    public DataLoader getFulfillmentMethodByOptionId(final String optionId,
            final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<FulfillmentMethod> parser = new MOJsonParser<FulfillmentMethod>(
                            FulfillmentMethod.class);
                    response = connector.executeRequest(
                            baseUrl + "cart/fulfillment/option/" + optionId,
                            HttpGet.METHOD_NAME, null, null, parser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();

                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Sends a DELETE on the cancel endpoint of whichever cart is cached, with orderId as the last
     * path segment. The merchant type is read when the request runs, and read again in
     * onPostExecute as the fallback type, so the cart must stay cached across the call.
     */
    public DataLoader cancelCheckout(final String orderId, final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {

                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    // TB orders cancel through thuisbezorgd/cancel/{orderId}; any other type,
                    // including null, cancels through cart/checkout/cancel/{orderId}.
                    if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
                        response = connector
                                .executeRequest(baseUrl + "thuisbezorgd/cancel/" + orderId,
                                        HttpDelete.METHOD_NAME, null, null, parser);
                    } else {
                        response = connector
                                .executeRequest(baseUrl + "cart/checkout/cancel/"
                                        + orderId, HttpDelete.METHOD_NAME, null, null, parser);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, shoppingCart.getMerchantType());
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Chooses the checkout endpoint from the cached merchant type. params is used only for a TB
     * cart, where it becomes the JSON body; a SHOP checkout sends no body and ignores it. Neither
     * path updates the cached cart.
     */
    public DataLoader checkoutShoppingCart(List<Map<String, String>> params,
            DataLoadListener listener) {
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            return checkoutTBCart(params, listener);
        } else {
            return checkoutMOCart(listener);
        }
    }

    /**
     * POSTs the serialized params to thuisbezorgd/cart/checkout and marks the returned Order as
     * SUBMITTED before handing it to the listener.
     */
    private DataLoader checkoutTBCart(final List<Map<String, String>> params,
            final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    String jsonData = null;
                    if (params != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                                false);
                        jsonData = mapper.writeValueAsString(params);
                    }
                    Order tbOrder;
                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    tbOrder = (Order) connector.executeRequest(
                            baseUrl + "thuisbezorgd/cart/checkout", HttpPost.METHOD_NAME,
                            null, jsonData, mParser);
                    // The status is set locally after parsing, so on a successful TB checkout the
                    // listener sees SUBMITTED whatever status the response carried.
                    tbOrder.setStatus("SUBMITTED");
                    response = tbOrder;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Sends a POST on cart/checkout with no parameters or body. The parsed Order goes to the
     * listener without being cached.
     */
    private DataLoader checkoutMOCart(final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(
                            baseUrl + "cart/checkout", HttpPost.METHOD_NAME,
                            null, null, mParser);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Sends a DELETE on thuisbezorgd/restaurant/cart and caches the returned Order with TB as the
     * fallback type. It is the TB counterpart of resetShoppingCart.
     */
    public DataLoader resetTBShoppingCart(final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(
                            baseUrl + "thuisbezorgd/restaurant/cart",
                            HttpDelete.METHOD_NAME, null, null, parser);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.TB);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Thuisbezorgd operation
     */

    private DataLoader deleteTBShoppingCartItem(final OrderItem orderItem,
            final DataLoadListener listener) {
        // Removes one TB item with a DELETE on thuisbezorgd/restaurant/{merchantId}/cart/{itemId}.
        // The restaurant id is taken from the cached cart rather than from the item.
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(
                            baseUrl + "thuisbezorgd/restaurant/"
                                    + shoppingCart.getMerchantId()
                                    + "/cart/"
                                    + orderItem.getId(), HttpDelete.METHOD_NAME, null, null, parser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.TB);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Builds the PUT parameters for a TB item. With overwriteOptions, the flag is sent as true and
     * every selected value id across all option groups is joined into one comma-separated choices
     * string. For example, groups size=[S1] and extras=[E1,E2] give S1,E1,E2, in the map's
     * iteration order. Without the flag nothing about options is sent, whereas the SHOP variant
     * sends overwriteOptions=false.
     */
    private DataLoader updateTBShoppingCartItem(final OrderItem orderItem, final Integer quantity,
            final Map<String, List<ProductOptionValue>> options, final DataLoadListener listener,
            final boolean overwriteOptions) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (overwriteOptions) {
            params.add(new BasicNameValuePair("overwriteOptions", Boolean.TRUE
                    .toString()));
            if (options != null && options.size() > 0) {
                String choices = "";
                if (options != null && options.size() > 0) {
                    for (String key : options.keySet()) {
                        for (ProductOptionValue values : options.get(key)) {
                            if (choices.length() > 0) {
                                choices += "," + values.getId();
                            } else {
                                choices += values.getId();
                            }
                        }
                    }
                }
                params.add(new BasicNameValuePair("choices", choices));

            }
        }
        // The quantity is added last, and a null quantity leaves it out.
        if (quantity != null) {
            params.add(new BasicNameValuePair("quantity", quantity.toString()));
        }
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    // The restaurant id comes from the cached cart, so the item must belong to the
                    // cart currently cached.
                    response = connector.executeRequest(
                            baseUrl + "thuisbezorgd/restaurant/"
                                    + shoppingCart.getMerchantId()
                                    + "/cart/"
                                    + orderItem.getId(), HttpPut.METHOD_NAME, params, null,
                            new MOJsonParser<Order>(Order.class));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.TB);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * MobileOrder Operation
     */
    private DataLoader deleteMOCartItem(final OrderItem orderItem, final DataLoadListener listener) {
        // Removes one SHOP item with a DELETE on cart/items/{itemId}. The returned Order replaces
        // the cache with SHOP as the fallback type.
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {

                    response = connector.executeRequest(baseUrl + "cart/items/"
                            + orderItem.getId(), HttpDelete.METHOD_NAME, null, null, new MOJsonParser<Order>(
                            Order.class));

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.SHOP);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Builds the PUT parameters for a SHOP item: the quantity when it is non-null, then the
     * overwriteOptions flag. When overwriting, each selected value becomes its own
     * productOption.{group} pair, so a group with two values sends the same name twice, e.g.
     * productOption.extras=E1 and productOption.extras=E2.
     */
    private DataLoader updateMOCartItem(final OrderItem orderItem, final Integer quantity,
            final Map<String, List<ProductOptionValue>> options, final DataLoadListener listener,
            final boolean overwriteOptions) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (quantity != null) {
            params.add(new BasicNameValuePair("quantity", quantity.toString()));
        }
        if (overwriteOptions) {
            params.add(new BasicNameValuePair("overwriteOptions", Boolean.TRUE
                    .toString()));
            if (options != null && options.size() > 0) {
                for (String key : options.keySet()) {
                    for (ProductOptionValue values : options.get(key)) {
                        params.add(new BasicNameValuePair("productOption" + "."
                                + key, values.getId()));

                    }
                }
            }
        } else {
            params.add(new BasicNameValuePair("overwriteOptions", Boolean.FALSE
                    .toString()));

        }
        DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(baseUrl + "cart/items/"
                            + orderItem.getId(), HttpPut.METHOD_NAME, params, null, parser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.SHOP);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Adds a product to the SHOP cart with a POST on cart/{productId}. It sends categoryId,
     * quantity, and one productOption.{group} pair per unit of each option value. A value with
     * quantity 2 is sent as two identical pairs, and a value with quantity 0 is not sent at all.
     */
    private DataLoader addProductToMOCart(final Product product, final Integer quantity,
            final Map<String, List<ProductOptionValue>> options, final DataLoadListener listener) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (product != null) {
            params.add(new BasicNameValuePair("categoryId", product.getCategoryId()));
        }
        if (quantity != null) {
            params.add(new BasicNameValuePair("quantity", quantity.toString()));
        }
        if (options != null && options.size() > 0) {
            for (String key : options.keySet()) {
                for (ProductOptionValue values : options.get(key)) {
                    // The per-value count is expressed only by repeating the pair; no separate
                    // count parameter is sent for options.
                    for (int i = 0; i < values.getQuantity(); i++) {
                        params.add(new BasicNameValuePair("productOption" + "."
                                + key, values.getId()));
                    }
                }
            }
        }
        DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {

                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(baseUrl + "cart/" + product.getId(),
                            HttpPost.METHOD_NAME, params, null, parser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.SHOP);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Adds a product to the TB cart at thuisbezorgd/restaurant/{merchantId}/cart/{productId},
     * taking the restaurant from the product rather than from the cached cart, so no cached cart
     * is needed. Option values are joined into one comma-separated choices string, with each id
     * sent once whatever its own quantity.
     */
    private DataLoader addProductToTBCart(final Product product,
            final Map<String, List<ProductOptionValue>> options, final Integer quantity,
            final DataLoadListener listener) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (options != null && options.size() > 0) {
            String choices = "";
            if (options != null && options.size() > 0) {
                for (String key : options.keySet()) {
                    for (ProductOptionValue values : options.get(key)) {
                        if (choices.length() > 0) {
                            choices += "," + values.getId();
                        } else {
                            choices += values.getId();
                        }
                    }
                }
            }
            params.add(new BasicNameValuePair("choices", choices));
        }
        if (quantity != null) {
            params.add(new BasicNameValuePair("quantity", quantity.toString()));
        }
        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Object response = null;
                try {
                    MOJsonParser<Order> parser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(
                            baseUrl + "thuisbezorgd/restaurant/"
                                    + product.getMerchantId()
                                    + "/cart/"
                                    + product.getId(), HttpPost.METHOD_NAME, params, null, parser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.TB);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    /**
     * Empties the SHOP cart and then adds the product, both inside one loader, so the add is sent
     * only after the reset request has returned.
     */
    private DataLoader resetAndAddItemToCart(final Product product, final Integer quantity,
            final Map<String, List<ProductOptionValue>> options, final DataLoadListener listener) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (product != null) {
            params.add(new BasicNameValuePair("categoryId", product.getCategoryId()));
        }
        if (quantity != null) {
            params.add(new BasicNameValuePair("quantity", quantity.toString()));
        }
        // Each option value is sent once here, whatever its own quantity, whereas
        // addProductToMOCart repeats it per unit.
        if (options != null && options.size() > 0) {
            for (String key : options.keySet()) {
                for (ProductOptionValue values : options.get(key)) {
                    params.add(new BasicNameValuePair("productOption" + "."
                            + key, values.getId()));

                }
            }
        }
        DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {

                Object response = null;
                try {
                    // The reset is a bare POST to cart whose response is not parsed. If it throws,
                    // the add below is skipped and that exception's message is reported to the
                    // listener.
                    connector.executeRequest(baseUrl + "cart", HttpPost.METHOD_NAME, null,
                            null);
                    MOJsonParser<Order> mParser = new MOJsonParser<Order>(Order.class);
                    response = connector.executeRequest(baseUrl + "cart/" + product.getId(),
                            HttpPost.METHOD_NAME, params, null, mParser);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Only the add response is cached, so the cache reflects the cart after both
                // steps.
                if (TextUtils.isEmpty(errorMessage)) {
                    updateShoppingCart((BaseEntity) result, MerchantType.MerchantTypeEnum.SHOP);
                }
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

}
