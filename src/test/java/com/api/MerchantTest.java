/*
 * Tests the merchant DAO against the stub: loading and storing merchant types, keeping the user's
 * order of types, falling back to cached types on failure, the query strings built by the
 * getMerchants overloads, merchant detail, shop status, clusters and checking in. Each test reads
 * results through Heard listeners, and lastRequest() reads the stub's request log to check the
 * exact query a call sent.
 */
package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.dao.impl.MerchantDAOImpl;
import com.api.model.Merchant;
import com.api.model.MerchantCheckInStatus;
import com.api.model.MerchantType;
import com.api.model.MerchantsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Merchant types, finding merchants, a merchant's detail and checking in.
 */
public class MerchantTest extends BackendTest {

    /**
     * A fixed location used for type and merchant queries; in a query it shows as
     * 52.3731%2C4.8922, with the comma percent-encoded.
     */
    private static final double LAT = 52.3731;
    private static final double LON = 4.8922;

    private MerchantDAOImpl merchants;

    @Before
    public void merchantDao() {
        merchants = (MerchantDAOImpl) api.getMerchantDAO();
    }

    private static String ids(Object types) {
        List<String> ids = new ArrayList<String>();
        // An unchecked cast; the listener's data is expected to be a list of merchant types,
        // turned into an id list such as "[1, 2]".
        for (MerchantType type : (List<MerchantType>) types) {
            ids.add(type.getId());
        }
        return ids.toString();
    }

    private static String names(Object found) {
        List<String> names = new ArrayList<String>();
        for (Merchant merchant : ((MerchantsResponse) found).getMerchants()) {
            names.add(merchant.getName());
        }
        return names.toString();
    }

    private String lastRequest() {
        // The newest entry in the stub's log, such as "GET catalog/merchants?externalIds=1003".
        return stub.requests.get(stub.requests.size() - 1);
    }

    @Test
    public void merchantTypesAreStoredAndOnlyActiveKnownOnesHandedOn() throws Exception {
        Heard heard = await(new Heard() {{ merchants.getMerchantTypes(LAT, LON, this); }});
        assertNull(heard.error);
        // Seeded: 1 SHOP, 2 TB, 3 an inactive SHOP, 4 a PARKING type the library does not know.
        assertEquals("[1, 2]", ids(heard.data));
        assertEquals("TB", merchants.getMerchantTypeById(2).getType());
        // An id that was never loaded gives null.
        assertNull(merchants.getMerchantTypeById(7));
        assertEquals("[1, 2]", ids(merchants.getActiveMerchantTypeFromDb()));
    }

    @Test
    public void theUsersOrderSurvivesARefresh() throws Exception {
        List<MerchantType> types = (List<MerchantType>) await(new Heard() {{
            merchants.getMerchantTypes(LAT, LON, this); }}).data;
        // The stored order is changed by passing the two types swapped; a later refresh from the
        // server keeps the user's order [2, 1].
        final List<MerchantType> swapped = Arrays.asList(types.get(1), types.get(0));
        assertEquals("[2, 1]", ids(await(new Heard() {{
            merchants.reorderMerchantTypeBySwaping(swapped, this); }}).data));

        assertEquals("[2, 1]", ids(await(new Heard() {{
            merchants.getMerchantTypes(LAT, LON, this); }}).data));
        assertEquals("[2, 1]", ids(merchants.getActiveMerchantTypeFromDb()));
        // Type 4 is never handed on, yet it is found by id, so the unknown type is still stored.
        assertEquals("4", merchants.getMerchantTypeById(4).getId());
    }

    @Test
    public void aFailedRefreshGivesTheErrorAndTheCachedTypes() throws Exception {
        await(new Heard() {{ merchants.getMerchantTypes(LAT, LON, this); }});
        api.setGeneralErrorMessage("Server down");
        api.changeEnvironment("http://127.0.0.1:9/");
        Heard heard = await(new Heard() {{ merchants.getMerchantTypes(LAT, LON, this); }});
        // When the refresh fails, the listener is called twice, once with the general error text
        // and once with the cached types.
        assertEquals(2, heard.calls);
        assertEquals("Server down", heard.error);
        assertEquals("[1, 2]", ids(heard.data));
    }

    @Test
    public void everyGetMerchantsFormSendsOnlyTheFiltersGiven() throws Exception {
        assertEquals("[Pizza Napoli]", names(await(new Heard() {{
            merchants.getMerchants(null, LAT, LON, null, "pizza", null, this); }}).data));
        // Only the term and the location appear in the query; the null filters are left out.
        assertEquals("GET catalog/merchants?term=pizza&location=52.3731%2C4.8922", lastRequest());

        assertEquals("[Wok Jordaan]", names(await(new Heard() {{
            merchants.getMerchants(null, 52.3752, 4.8812, "Amsterdam", null, null, this, 1); }}).data));

        // Type ids are left out with an external id, and so is a location of zero.
        assertEquals("[Bakkerij de Dom]", names(await(new Heard() {{
            merchants.getMerchants(null, 0, 0, null, null, Collections.singletonList("2"), this,
                    null, "1003"); }}).data));
        // Only the external id reaches the query: no location and no type ids.
        assertEquals("GET catalog/merchants?externalIds=1003", lastRequest());

        // A location south of the equator is sent too: Sushi Maas is nearest, and skipped.
        assertEquals("[Pizza Napoli, Wok Jordaan]", names(await(new Heard() {{
            merchants.getMerchants(null, -1, 4.8, null, null, Collections.singletonList("2"), this,
                    2, null, 1, false); }}).data));
        // The query lists location, limit, offset, includeOffers and then merchantTypeIds, and the
        // negative latitude is written as -1.0.
        assertEquals("GET catalog/merchants?location=-1.0%2C4.8&limit=2&offset=1"
                + "&includeOffers=false&merchantTypeIds=2", lastRequest());

        // With a postal code and a zero location, the postal code selects the merchant.
        assertEquals("[Cafe Centraal]", names(await(new Heard() {{
            merchants.getMerchants("1012AB", 0, 0, null, null, null, this, null, null, null, null,
                    true); }}).data));

        assertEquals("[Sushi Maas]", names(await(new Heard() {{
            merchants.getMerchantsByExternalId(5, "1004", this, false); }}).data));
        // The external-id form sends the id, the limit and the isScan flag.
        assertEquals("GET catalog/merchants?externalIds=1004&limit=5&isScan=false", lastRequest());
    }

    @Test
    public void merchantDetailStatusAndClusters() throws Exception {
        Merchant plain = (Merchant) await(new Heard() {{
            merchants.getMerchantDetail("2", null, null, this, null); }}).data;
        assertEquals("Pizza Napoli", plain.getName());
        // Without the extra flags the detail carries no product list, and with both flags set to
        // true it does.
        assertNull(plain.getProducts());
        Merchant full = (Merchant) await(new Heard() {{
            merchants.getMerchantDetail("2", true, true, this, false); }}).data;
        assertEquals("Calzone", full.getProducts().get(1).getName());
        assertEquals("No merchant 99", await(new Heard() {{
            merchants.getMerchantDetail("99", null, true, this, null); }}).error);

        // The shop status arrives as a Boolean: TRUE for merchant 1 and FALSE for merchant 3.
        assertEquals(Boolean.TRUE, await(new Heard() {{
            merchants.getMerchantShopStatus("1", this); }}).data);
        assertEquals(Boolean.FALSE, await(new Heard() {{
            merchants.getMerchantShopStatus("3", this); }}).data);

        assertEquals("[Cafe Centraal, Pizza Napoli, Wok Jordaan]", names(await(new Heard() {{
            merchants.getClusterMerchant("52.38,4.90", "52.36,4.88", null, null, this); }}).data));
        // With no count given, the cluster query asks for 25 results; a count of 1 together with
        // type 2 narrows the result to one merchant.
        assertTrue(lastRequest().contains("maxResults=25"));
        assertEquals("[Pizza Napoli]", names(await(new Heard() {{
            merchants.getClusterMerchant("52.38,4.90", "52.36,4.88", 1,
                    Collections.singletonList("2"), this); }}).data));
    }

    @Test
    public void checkInNearTheMerchantAndOutAgain() throws Exception {
        login();
        assertFalse(((MerchantCheckInStatus) await(new Heard() {{
            merchants.merchantCheckinStatus("1", this); }}).data).isCheckedIn());
        // A check-in from a point far from the merchant is refused with the server's distance
        // message.
        assertEquals("Check in within 1 km of Cafe Centraal", await(new Heard() {{
            merchants.merchantCheckin(true, "1", 51.9225, 4.4792, this); }}).error);

        assertTrue(((MerchantCheckInStatus) await(new Heard() {{
            // A check-in close to the merchant succeeds, the status call confirms it, and checking
            // out clears it.
            merchants.merchantCheckin(true, "1", 52.374, 4.893, this); }}).data).isCheckedIn());
        assertTrue(((MerchantCheckInStatus) await(new Heard() {{
            merchants.merchantCheckinStatus("1", this); }}).data).isCheckedIn());
        assertFalse(((MerchantCheckInStatus) await(new Heard() {{
            merchants.merchantCheckOut("1", this); }}).data).isCheckedIn());

        await(new Heard() {{ merchants.merchantCheckin(true, "1", LAT, LON, this); }});
        assertFalse(((MerchantCheckInStatus) await(new Heard() {{
            // With false as the first argument and a zero location, the call leaves the user
            // checked out.
            merchants.merchantCheckin(false, "1", 0, 0, this); }}).data).isCheckedIn());
    }
}
