package com.api.dao;

import com.api.listener.DataLoadListener;
import com.api.listener.DataLoader;
import com.api.model.MerchantType;
import com.api.model.Order;
import com.api.model.OrderItem;
import com.api.model.Product;
import com.api.model.ProductOptionValue;

import java.util.List;
import java.util.Map;

/**
 * Shopping cart operations; methods that return a DataLoader report their result later through the
 * listener and can be cancelled through the returned loader.
 */
public interface BasketDAO {

	public DataLoader getShoppingCart(Boolean includeProducts, DataLoadListener listener);	

	/**
	 * The overload without a listener returns an Order directly instead of reporting through a
	 * callback.
	 */
	public Order getShoppingCart();

	/**
	 * Remove all items from current Shopping Cart.
	 * 
	 * @param listener
	 *            - callback return the response when the server has processed
	 *            the request.
	 * @return an interface response to manage which request has been done.
	 * @see DataLoader#cancel()
	 */
	public DataLoader resetShoppingCart(DataLoadListener listener);

	/**
	 * Add a product to current Shopping cart.
	 * 
	 * @param product
	 *            product you want to add to Shopping Cart.
	 * @param quantity
	 *            - how many of the product to add.
	 * @param options
	 *            - set the options for product.
	 * @return an interface response to manage which request has been done.
	 * @see DataLoader#cancel()
	 * @see ProductOptionValue
	 */
	public DataLoader addProductToBasket(MerchantType.MerchantTypeEnum merchantTypeEnum, Product product,
			Integer quantity, Map<String, List<ProductOptionValue>> options, DataLoadListener listener);

	/**
	 * Update a custom product in current Shopping Cart.
	 * 
	 * @param item
	 *            - OrderItem you want to update.
	 * 
	 * @return an interface response to manage which request has been done.
	 * @see DataLoader#cancel()
	 * @see OrderItem
	 */
	
	public DataLoader updateShoppingCartItem(OrderItem item, Integer quantity, Map<String, List<ProductOptionValue>> options, DataLoadListener listener);
	
	/**
	 * Changes only the quantity of an item already in the cart, while updateShoppingCartItem also
	 * sends a new set of options.
	 */
	public DataLoader updateQuantity(OrderItem item, Integer quantity, DataLoadListener listener);

	/**
	 * Read directly and returned at once, with no listener involved.
	 */
	public int getTotalOrderItemCount();

	/**
	 * Find orderItem by productId
	 * 
	 * @param productId
	 *            - productId you want to get OrderItem on this.
	 * 
	 * @return {@link OrderItem} list for product in shopcart.
	 */
	public List<OrderItem> getOrderItemByProductId(String productId);

	/**
	 * Kept apart from resetShoppingCart for the TB restaurant flow.
	 */
	public DataLoader resetTBShoppingCart(DataLoadListener dataLoadListener);

	/**
	 * Read directly like the count above; meant to give the quantity held for one product id.
	 */
	public int getQuantityForProduct(String productId);

	public boolean hasProduct();
	

	/**
	 * Each map in paramMap carries string key/value pairs that are sent for the chosen fulfilment
	 * option.
	 */
	public DataLoader fulFillmentGroupSelection(String optionId, List<Map<String, String>> paramMap, DataLoadListener loadListener);

	public DataLoader getFulfillmentMethodByOptionId(String optionId, DataLoadListener loadListener);

	/**
	 * Takes the id of the order whose checkout was started.
	 */
	public DataLoader cancelCheckout(String orderId, DataLoadListener loadListener);

	public DataLoader checkoutShoppingCart(List<Map<String, String>> order, DataLoadListener loadListener);
}
