/*
 * Runs MOJsonParser over in-memory streams, classpath fixtures and plain files, checking the
 * fields it fills and that bad input gives null.
 */
package test.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.api.model.Merchant;
import com.api.model.Product;
import com.api.network.parser.MOJsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MOJsonParser over streams and files: the models it fills, and null where the input is bad.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest extends BaseTest {

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesObjectsAndListsAndGivesNullForBadInput() throws Exception {
        MOJsonParser<Product> products = new MOJsonParser<Product>(Product.class);
        // categoryId arrives as the number 3 beside an unknown field; the next assertion expects
        // the string "3", so the parser must convert it and skip the extra field.
        Product product = products.parseJson(stream("{\"id\": 7, \"categoryId\": 3, \"unknown\": 1}"));
        assertEquals("3", product.getCategoryId());
        assertEquals("Croissant",
                products.parseJsonList(new FileInputStream(getFile("products.json"))).get(1).getName());
        List<Merchant> merchants =
                new MOJsonParser<Merchant>(Merchant.class).parseJsonList(getFile("merchantWithOffer.json"));
        // The list comes from the File overload; the id is compared as a Long, since a boxed
        // Integer is never equal to a Long.
        assertEquals(Long.valueOf(1), merchants.get(0).getProducts().get(0).getMerchantId());
        assertEquals("1002", merchants.get(1).getExternalId());

        // Truncated JSON, an object where a list is expected, and an absent file each give null
        // rather than throwing.
        assertNull(products.parseJson(stream("{\"id\": ")));
        assertNull(products.parseJsonList(stream("{\"id\": 7}")));
        assertNull(products.parseJsonList(new File("missing.json")));
    }
}
