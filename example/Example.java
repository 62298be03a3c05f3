/*
 * Runs the library's ordering flow end to end under Robolectric against a stub backend started for
 * this test. Each step builds an anonymous Heard whose instance initializer starts one request and
 * passes itself as the listener. data() then hands that listener to await and returns what it
 * heard, or throws with the error text. The steps run in order, because later ones use earlier
 * results: the merchant detail supplies the product that goes into the cart, and checkout acts on
 * that cart. The backend is stopped in finally, so it is released even when a step throws.
 */
import static com.api.BackendTest.await;

import com.api.BackendTest.Heard;
import com.api.dao.ApiManager;
import com.api.model.Merchant;
import com.api.model.MerchantType;
import com.api.model.MerchantsResponse;
import com.api.model.Order;
import com.api.model.OrderItem;
import com.api.model.Product;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

/**
 * What an app does with the library, against the stub backend: log in, find a merchant, fill the
 * cart and check out. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** What the listener heard; a failed step stops the example with the server's message. */
    private static Object data(Heard heard) throws InterruptedException {
        // A non-null error becomes an exception carrying the listener's message. The test
        // therefore fails at the step that went wrong, instead of later on a null cast or a null
        // loop.
        if (await(heard).error != null) {
            throw new IllegalStateException(heard.error);
        }
        return heard.data;
    }

    @Test
    public void orderACoffee() throws Exception {
        StubBackend backend = StubBackend.start();
        try {
            // ApiManager is set up on the stub's base URL, so the getBaseUrl printed below should
            // show the stub's address.
            ApiManager.init(backend.getBaseUrl(), RuntimeEnvironment.getApplication(), "fsq-id",
                    "fsq-secret", "app-key", "app-secret");
            final ApiManager api = ApiManager.getInstance();
            System.out.println("Backend: " + api.getBaseUrl());

            // The double-brace block runs while the Heard is being constructed, so `this` is that
            // listener. The token and session id printed next are read from the auth DAO after
            // this call is heard.
            data(new Heard() {{ api.getAuthDAO().login("0612345678", "1234", null, this, true); }});
            System.out.println("Logged in: token " + api.getAuthDAO().getToken() + ", session "
                    + api.getAuthDAO().getMOSessionId());

            List<MerchantType> types = (List<MerchantType>) data(new Heard() {{
                api.getMerchantDAO().getMerchantTypes(52.3731, 4.8922, this); }});
            for (MerchantType type : types) {
                System.out.println("Merchant type " + type.getId() + ": " + type.getName() + " ("
                        + type.getType() + ")");
            }

            MerchantsResponse found = (MerchantsResponse) data(new Heard() {{
                api.getMerchantDAO().getMerchants(null, 52.3731, 4.8922, null, "cafe", null, this); }});
            for (Merchant merchant : found.getMerchants()) {
                System.out.println("Found: " + merchant.getId() + " " + merchant.getName() + ", "
                        + merchant.getCity());
            }

            // The loop below and the cart step need the detail to carry products. A Merchant's
            // product list is null when products were not asked for.
            Merchant cafe = (Merchant) data(new Heard() {{
                api.getMerchantDAO().getMerchantDetail("1", null, true, this, null); }});
            for (Product product : cafe.getProducts()) {
                System.out.println(cafe.getName() + " sells " + product.getId() + " "
                        + product.getName());
            }

            Order cart = (Order) data(new Heard() {{ api.getBasketDAO().getShoppingCart(true, this); }});
            System.out.println("Cart " + cart.getId() + ": " + cart.getStatus() + ", "
                    + cart.getOrderItems().size() + " items");

            // Takes the first product of the detail. An empty list would throw
            // IndexOutOfBoundsException here. The variable is final so the anonymous Heard can
            // capture it.
            final Product coffee = cafe.getProducts().get(0);
            // The returned Order replaces cart, so the loop prints the lines as the backend now
            // holds them, with the requested quantity of 2.
            cart = (Order) data(new Heard() {{ api.getBasketDAO().addProductToBasket(
                    MerchantType.MerchantTypeEnum.SHOP, coffee, 2, null, this); }});
            for (OrderItem item : cart.getOrderItems()) {
                System.out.println("In the cart: " + item.getQuantity() + " x product "
                        + item.getProductId());
            }

            Order order = (Order) data(new Heard() {{
                api.getBasketDAO().checkoutShoppingCart(null, this); }});
            System.out.println("Order " + order.getId() + ": " + order.getStatus() + " at merchant "
                    + order.getMerchantId());
        } finally {
            // Runs on success and on failure alike.
            backend.stop();
        }
    }
}
