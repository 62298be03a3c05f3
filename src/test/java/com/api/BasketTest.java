/*
 * Tests the basket DAO against the stub: shop and TB carts, quantities and product options,
 * choosing and looking up fulfilment, checkout with cancel, and cancelling a pending loader.
 * Before each test the api logs in, loads the merchant types and fetches the cart, in that order.
 * Small helpers build bare products and single-value option maps and add them through the
 * listener. Assertions compare the DAO's local counts and lookups with what the stub recorded for
 * each order item, cart or order.
 */
package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.api.dao.impl.BasketDAOImpl;
import com.api.listener.DataLoader;
import com.api.model.FulfillmentMethod;
import com.api.model.MerchantType.MerchantTypeEnum;
import com.api.model.Order;
import com.api.model.OrderItem;
import com.api.model.Product;
import com.api.model.ProductOptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop and TB baskets, fulfilment, checkout and cancelling a request.
 */
public class BasketTest extends BackendTest {

    /**
     * The basket DAO from the latest init; one test swaps it for the DAO of a restarted api.
     */
    private BasketDAOImpl basket;

    @Before
    public void openCart() throws Exception {
        // Logging in first lets the type and cart requests below carry the session.
        login();
        // The cart's type comes from the stored merchant types.
        await(new Heard() {{ api.getMerchantDAO().getMerchantTypes(52.37, 4.89, this); }});
        basket = api.getBasketDAO();
        await(new Heard() {{ basket.getShoppingCart(true, this); }});
    }

    /**
     * Only the id, merchant id and category id are set; every other field keeps its default.
     */
    private static Product product(long id, long merchantId, String categoryId) {
        Product product = new Product();
        product.setId(id);
        product.setMerchantId(merchantId);
        product.setCategoryId(categoryId);
        return product;
    }

    /**
     * Builds one option key mapped to a single value with its quantity; option("milk", "oat", 2)
     * gives {milk=[oat with quantity 2]}.
     */
    private static Map<String, List<ProductOptionValue>> option(String key, String id, int quantity) {
        ProductOptionValue value = new ProductOptionValue();
        value.setId(id);
        value.setQuantity(quantity);
        Map<String, List<ProductOptionValue>> options = new HashMap<String, List<ProductOptionValue>>();
        options.put(key, Collections.singletonList(value));
        return options;
    }

    /**
     * The parameters are final so the anonymous Heard's initializer can use them; returns the cart
     * Order the listener received.
     */
    private Order add(final MerchantTypeEnum type, final Product product, final int quantity,
            final Map<String, List<ProductOptionValue>> options) throws Exception {
        return (Order) await(new Heard() {{
            basket.addProductToBasket(type, product, quantity, options, this); }}).data;
    }

    private OrderItem item(String productId) {
        // Takes the first match, so this throws if the product is not in the cart.
        return basket.getOrderItemByProductId(productId).get(0);
    }

    @Test
    public void shopBasketFollowsEachChange() throws Exception {
        assertEquals(MerchantTypeEnum.SHOP, basket.getShoppingCart().getMerchantType());
        assertFalse(basket.hasProduct());
        add(MerchantTypeEnum.SHOP, product(101, 1, "10"), 2, option("milk", "oat", 2));
        add(MerchantTypeEnum.SHOP, product(102, 1, "11"), 1, null);
        // Two of product 101 plus one of product 102 gives a total of 3, and the lookup for 101
        // gives its own 2.
        assertEquals(3, basket.getTotalOrderItemCount());
        assertEquals(2, basket.getQuantityForProduct("101"));
        assertTrue(basket.hasProduct());
        String itemId = item("101").getId().toString();
        // The stub keys options by the order item's id, so the id is read from the local cart
        // item.
        assertEquals(Arrays.asList("oat", "oat"), stub.itemOptions.get(itemId).get("milk"));

        await(new Heard() {{ basket.updateQuantity(item("101"), 5, this); }});
        // The quantity goes from 2 to 5, so the total becomes 5 + 1 = 6, and the options recorded
        // for the item stay as they were.
        assertEquals(6, basket.getTotalOrderItemCount());
        assertEquals(Arrays.asList("oat", "oat"), stub.itemOptions.get(itemId).get("milk"));

        // This call sets both the quantity and the options: the total becomes 1 + 1 = 2 and "soy"
        // replaces "oat".
        await(new Heard() {{ basket.updateShoppingCartItem(item("101"), 1, option("milk", "soy", 1), this); }});
        assertEquals(2, basket.getTotalOrderItemCount());
        assertEquals(Collections.singletonList("soy"), stub.itemOptions.get(itemId).get("milk"));

        // A quantity of 0 removes the item, so the lookup by product id finds nothing.
        await(new Heard() {{ basket.updateQuantity(item("102"), 0, this); }});
        assertEquals(1, basket.getTotalOrderItemCount());
        assertTrue(basket.getOrderItemByProductId("102").isEmpty());

        await(new Heard() {{ basket.resetShoppingCart(this); }});
        assertEquals(0, basket.getTotalOrderItemCount());
        assertFalse(basket.hasProduct());
        // After a reset, the quantity for a product no longer in the cart is 0.
        assertEquals(0, basket.getQuantityForProduct("101"));
    }

    @Test
    public void tbBasketAddsChangesAndEmpties() throws Exception {
        // Adding a TB product returns a cart for merchant 2, and the local cart takes the TB type.
        Order cart = add(MerchantTypeEnum.TB, product(201, 2, "20"), 1, option("size", "large", 1));
        assertEquals(Long.valueOf(2), cart.getMerchantId());
        assertEquals(MerchantTypeEnum.TB, basket.getShoppingCart().getMerchantType());
        String itemId = item("201").getId().toString();

        await(new Heard() {{ basket.updateQuantity(item("201"), 3, this); }});
        assertEquals(3, basket.getTotalOrderItemCount());
        // For this TB item the stub holds the option value under "choices", not under the "size"
        // key given.
        assertEquals(Collections.singletonList("large"), stub.itemOptions.get(itemId).get("choices"));
        await(new Heard() {{ basket.updateShoppingCartItem(item("201"), 2, option("size", "small", 1), this); }});
        assertEquals(Collections.singletonList("small"), stub.itemOptions.get(itemId).get("choices"));
        assertEquals(2, basket.getTotalOrderItemCount());

        // A second product is added so that removing 201 still leaves one item, for a total of 1.
        add(MerchantTypeEnum.TB, product(202, 2, "20"), 1, null);
        await(new Heard() {{ basket.updateQuantity(item("201"), 0, this); }});
        assertEquals(1, basket.getTotalOrderItemCount());
        // A product the server does not know gives the server's error text.
        assertEquals("No product 999", ((Heard) await(new Heard() {{ basket.addProductToBasket(
                MerchantTypeEnum.TB, product(999, 2, "20"), 1, null, this); }})).error);

        // Emptying the TB cart leaves no product, but the cart keeps its TB type.
        await(new Heard() {{ basket.resetTBShoppingCart(this); }});
        assertFalse(basket.hasProduct());
        assertEquals(MerchantTypeEnum.TB, basket.getShoppingCart().getMerchantType());
    }

    @Test
    public void aShopProductResetsACartOfAnotherType() throws Exception {
        add(MerchantTypeEnum.SHOP, product(102, 1, "11"), 1, null);
        add(MerchantTypeEnum.TB, product(201, 2, "20"), 1, null);
        int before = stub.requests.size();
        // Adding a shop product while the cart is TB sends POST cart first, a new cart, so the
        // returned cart holds only this one item and the type goes back to SHOP.
        Order cart = add(MerchantTypeEnum.SHOP, product(101, 1, "10"), 1, option("milk", "oat", 3));
        assertEquals("POST cart", stub.requests.get(before));
        assertEquals(1, cart.getOrderItems().size());
        assertEquals(MerchantTypeEnum.SHOP, basket.getShoppingCart().getMerchantType());
        assertEquals(Collections.singletonList("oat"),
                stub.itemOptions.get(item("101").getId().toString()).get("milk"));
    }

    @Test
    public void aCartNotYetLoadedTakesAProductAndAFailedRefreshKeepsIt() throws Exception {
        // A restarted api has no cart loaded yet, so getShoppingCart() is null, and adding a
        // product still works.
        basket = restart().getBasketDAO();
        assertNull(basket.getShoppingCart());
        add(MerchantTypeEnum.SHOP, product(101, 1, "10"), 2, null);
        assertEquals(2, basket.getQuantityForProduct("101"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network the refresh fails, and the quantity known before stays 2.
        assertNotNull(await(new Heard() {{ basket.getShoppingCart(true, this); }}).error);
        assertEquals(2, basket.getQuantityForProduct("101"));
    }

    @Test
    public void fulfilmentIsChosenAndLookedUp() throws Exception {
        final List<Map<String, String>> details =
                Collections.singletonList(Collections.singletonMap("street", "Damrak"));
        Order cart = (Order) await(new Heard() {{
            basket.fulFillmentGroupSelection("delivery", details, this); }}).data;
        // The stub stores the chosen option id together with the details list under the cart's id.
        assertEquals("{\"optionId\":\"delivery\",\"details\":[{\"street\":\"Damrak\"}]}",
                stub.fulfillments.get(cart.getId().toString()).toString());
        assertEquals("No fulfillment option drone", await(new Heard() {{
            basket.fulFillmentGroupSelection("drone", details, this); }}).error);

        // An option id is looked up to its method, and an unknown id gives the server's error.
        assertEquals("Pick up", ((FulfillmentMethod) await(new Heard() {{
            basket.getFulfillmentMethodByOptionId("pickup", this); }}).data).getName());
        assertEquals("No fulfillment option drone", await(new Heard() {{
            basket.getFulfillmentMethodByOptionId("drone", this); }}).error);
    }

    @Test
    public void shopAndTbCartsAreCheckedOutAndCancelled() throws Exception {
        // Checking out an empty cart fails before any order exists.
        assertEquals("The cart is empty", await(new Heard() {{
            basket.checkoutShoppingCart(null, this); }}).error);
        add(MerchantTypeEnum.SHOP, product(101, 1, "10"), 1, null);
        final Order order = (Order) await(new Heard() {{ basket.checkoutShoppingCart(null, this); }}).data;
        // A shop checkout moves the order to CHECKOUT; cancelling reopens it as OPEN and the item
        // is still counted.
        assertEquals("CHECKOUT", order.getStatus());
        Order reopened = (Order) await(new Heard() {{
            basket.cancelCheckout(order.getId().toString(), this); }}).data;
        assertEquals("OPEN", reopened.getStatus());
        assertEquals(1, basket.getTotalOrderItemCount());

        add(MerchantTypeEnum.TB, product(401, 4, "40"), 2, null);
        // For a TB cart the checkout argument becomes the details the stub stores, and the order
        // is SUBMITTED. Cancelling gives CANCELLED, not a reopened cart.
        final Order tbOrder = (Order) await(new Heard() {{ basket.checkoutShoppingCart(
                Collections.singletonList(Collections.singletonMap("name", "Anna")), this); }}).data;
        assertEquals("SUBMITTED", tbOrder.getStatus());
        assertEquals("[{\"name\":\"Anna\"}]", stub.fulfillments.get(tbOrder.getId().toString()).toString());
        assertEquals("CANCELLED", ((Order) await(new Heard() {{
            basket.cancelCheckout(tbOrder.getId().toString(), this); }}).data).getStatus());
        assertEquals("No order 1", await(new Heard() {{ basket.cancelCheckout("1", this); }}).error);
    }

    @Test
    public void aCancelledLoaderDeliversNothing() throws Exception {
        Heard heard = new Heard();
        // The loader is an AsyncTask; it is cancelled at once, before the main looper has run its
        // result.
        DataLoader loader = basket.getShoppingCart(null, heard);
        loader.cancel();
        long end = System.currentTimeMillis() + 15000;
        // await cannot be used because it requires the listener to be called, so the looper is
        // idled until the task reports FINISHED or 15 seconds have passed.
        while (loader.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, loader.getStatus());
        assertEquals(0, heard.calls);
        assertNull(heard.data);
    }
}
