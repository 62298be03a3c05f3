/*
 * JUnit tests that bind JSON fixture files to catalog model types, either with BaseTest's
 * getObjectMapper(false) and readFile or through MOJsonParser's file overload with getFile. Each
 * test starts from an empty list or null, catches exceptions by printing them, and then asserts on
 * the result, so a parse failure shows up as a failed assertion instead of a test error.
 */
package test.catalog;

import com.api.model.Merchant;
import com.api.model.MerchantType;
import com.api.model.Movie;
import com.api.model.Product;
import com.api.network.parser.MOJsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.type.TypeFactory;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CatalogTest extends BaseTest {

    public boolean allowMockEnvironment = true;

    public boolean allowProxyEnvironment = true;

    @Before
    public void setUp() throws Exception {

    }

    @Test
    public void assertProductList() {
        List<Product> products = new ArrayList<Product>();

        try {
            // Binding to List<Product> via the collection type makes each element a Product.
            products = getObjectMapper(false).readValue(readFile("products.json"),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, Product.class));

        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // At least one element is required, so an empty array in products.json fails just like a
        // parse error.
        Assert.assertTrue(products.size() > 0);
    }

    @Test
    public void assertProduct() {
        Product prod = null;
        try {
            prod = getObjectMapper(false).readValue(readFile("product.json"), Product.class);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This only checks that binding produced an object; no field is inspected.
        Assert.assertTrue(prod != null);
    }

    @Test
    public void getMerchantType() {
        List<MerchantType> merchantTypes = new ArrayList<MerchantType>();

        try {
            // The same collection-type binding as in assertProductList, applied to
            // merchantType.json.
            merchantTypes = getObjectMapper(false).readValue(readFile("merchantType.json"),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, MerchantType.class));

        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fails when parsing throws, because the list stays empty.
        Assert.assertTrue(merchantTypes.size() > 0);
    }

    @Test
    public void getMovieList() {
        List<Movie> movies = new ArrayList<Movie>();

        try {
            // MOJsonParser catches its own parse errors and returns null, so this catch only sees
            // failures outside the parser, such as from getFile.
            movies = new MOJsonParser<>(Movie.class).parseJsonList(getFile("movieList.json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only non-null is checked: an empty parsed array passes, while a failed parse, which
        // yields null, fails.
        Assert.assertTrue(movies != null);
    }

    @Test
    public void getMerchantsWithOffer() {
        List<Merchant> merchants = new ArrayList<Merchant>();

        try {
            // This relies on the same null-on-failure behavior of MOJsonParser as getMovieList.
            merchants = new MOJsonParser<>(Merchant.class).parseJsonList(getFile("merchantWithOffer.json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Assert.assertTrue(merchants != null);
    }
}
