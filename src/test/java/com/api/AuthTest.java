/*
 * Exercises set-up, environment switching, request signing, error texts, login sessions, the
 * profile and passwords against the fresh stub backend each test gets from BackendTest. Each call
 * hands a Heard listener to a DAO, and await idles the main looper until that listener has been
 * called. Tests then check what the listener heard, what the stub recorded (its request log, user
 * fields, resets, images), and what a fresh restart() reads back. restart() runs ApiManager.init
 * again on the same application, so what the library stored before is still there, as after an app
 * relaunch.
 */
package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.api.dao.BaseDAO;
import com.api.dao.impl.AuthDAOImpl;
import com.api.model.ProfileAddress;
import com.api.model.User;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

/**
 * Set-up, environments, signing, errors, login, profile and passwords.
 */
public class AuthTest extends BackendTest {

    /**
     * Checks that init on the stub's URL gives every DAO getter a non-null DAO and reports the
     * stub's URL as the base.
     */
    @Test
    public void setUpGivesEveryDaoOnTheGivenUrl() throws Exception {
        assertEquals(stub.getBaseUrl(), api.getBaseUrl());
        assertNotNull(api.getCatalogDAO());
        assertNotNull(api.getAppVersionDAO());
        assertNotNull(api.getCouponDAO());
        assertNotNull(api.getMovieDAO());
        assertNotNull(api.getFoursquareDAO());
        assertNotNull(api.getNotificationDAO());
        assertNotNull(api.getRestaurantsDAO());
        assertNotNull(api.getParkingSessionDAO());
        assertNotNull(api.getFavouriteDAO());
        assertNotNull(api.getTicketDAO());
        assertNotNull(api.getThuisAfgehaaldDAO());
        // One connector: the merchant DAO's request carries the session the auth DAO opened.
        login();
        // The double-brace Heard is an anonymous subclass whose initializer starts the call with
        // itself as the listener, so the request is already running when await receives the
        // object.
        Heard status = await(new Heard() {{ api.getMerchantDAO().merchantCheckinStatus("1", this); }});
        assertNull(status.error);
    }

    /**
     * changeEnvironment reaches DAOs that already exist: the merchant request lands on the second
     * stub, whose log holds exactly that one entry, and the favourite DAO's base URL changes with
     * it. The Foursquare DAO keeps its own fixed venues URL.
     */
    @Test
    public void changedEnvironmentIsUsedNowAndAfterTheNextInit() throws Exception {
        StubBackend other = StubBackend.start();
        try {
            api.changeEnvironment(other.getBaseUrl());
            await(new Heard() {{ api.getMerchantDAO().getMerchantShopStatus("1", this); }});
            assertEquals(Collections.singletonList("GET catalog/merchant/1/status"), other.requests);
            assertEquals(other.getBaseUrl(), baseUrl(api.getFavouriteDAO()));
            assertEquals("https://api.foursquare.com/v2/venues/", baseUrl(api.getFoursquareDAO()));

            // restart() passes the first stub's URL to init, yet the api reports the other URL, so
            // an environment set by changeEnvironment outlasts a later init.
            assertEquals(other.getBaseUrl(), restart().getBaseUrl());
        } finally {
            // Stopped in finally because the @After in BackendTest stops only its own stub.
            other.stop();
        }
    }

    /**
     * Reads the private field by reflection; looking it up on BaseDAO works for any DAO instance
     * because the field is declared there.
     */
    private static Object baseUrl(Object dao) throws Exception {
        Field field = BaseDAO.class.getDeclaredField("baseUrl");
        field.setAccessible(true);
        return field.get(dao);
    }

    @Test
    public void requestsAreSignedWithTheKeyAndSecretSetLast() throws Exception {
        Heard heard = login();
        assertNull(heard.error);
        // The Accept-Language header the stub last received is the default locale's language code,
        // for example "en" when the default locale is English.
        assertEquals(Locale.getDefault().getLanguage(), stub.lastAcceptLanguage);

        // With a wrong secret, both the auth DAO and the basket DAO are refused, so both sign with
        // the pair the api holds at the time of the call.
        api.setMyorderSecret("wrong-secret");
        assertEquals("The request is not signed by a known app",
                await(new Heard() {{ api.getAuthDAO().getUserDetails(this); }}).error);
        assertEquals("The request is not signed by a known app",
                await(new Heard() {{ api.getBasketDAO().getShoppingCart(null, this); }}).error);

        api.setMyorderAccessKey("kiosk-key");
        api.setMyorderSecret("kiosk-secret");
        // After a new key and its matching secret are set, the next request is accepted again: the
        // values set last are the ones used.
        assertNull(await(new Heard() {{ api.getBasketDAO().getShoppingCart(null, this); }}).error);
    }

    @Test
    public void errorsGiveTheServersMessageOrTheTextsSet() throws Exception {
        // An error the server reports reaches onError as its own message text.
        assertEquals("No merchant 99",
                await(new Heard() {{ api.getMerchantDAO().getMerchantShopStatus("99", this); }}).error);

        api.setGeneralErrorMessage("Server down");
        // Nothing answers at this address, so the request fails, and the listener gets the general
        // error text set just before instead of a message about the failure.
        api.changeEnvironment("http://127.0.0.1:9/");
        assertEquals("Server down",
                await(new Heard() {{ api.getMerchantDAO().getMerchantShopStatus("1", this); }}).error);

        api.setInternetConnectionErrorMessage("You are offline");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the offline text is given even though the address is also
        // unreachable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("You are offline",
                await(new Heard() {{ api.getMerchantDAO().getMerchantShopStatus("1", this); }}).error);
    }

    @Test
    public void unauthorisedEndsTheStoredSessionButAWrongLoginCodeDoesNot() throws Exception {
        login();
        String token = api.getAuthDAO().getToken();
        Heard wrongCode = new Heard();
        // A wrong code on an already logged-in api gives the server's error, and the stored token
        // stays the same.
        api.getAuthDAO().login(PHONE, "0000", null, wrongCode, true);
        assertEquals("The phone number or the code is not right", await(wrongCode).error);
        assertEquals(token, api.getAuthDAO().getToken());

        // A backend that lost the session answers 401 NotLoggedIn.
        StubBackend restarted = StubBackend.start();
        try {
            // The restarted stub does not know the session, so it answers 401. Both the live auth
            // DAO and a DAO built by a later restart then have no token, which shows the stored
            // token was removed as well.
            api.changeEnvironment(restarted.getBaseUrl());
            assertEquals("Log in first",
                    await(new Heard() {{ api.getAuthDAO().getUserDetails(this); }}).error);
            assertNull(api.getAuthDAO().getToken());
            assertNull(restart().getAuthDAO().getToken());
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void loginIsKeptOverARestartUntilLogout() throws Exception {
        login();
        AuthDAOImpl auth = api.getAuthDAO();
        String token = auth.getToken();
        assertNotNull(token);
        // isAnonymousSession has three states: FALSE after a phone and code login, TRUE for a
        // device-only session, and null once logged out.
        assertEquals(Boolean.FALSE, auth.isAnonymousSession());
        String sessionId = auth.getMOSessionId();
        assertNotNull(sessionId);

        // The token, the anonymous flag and the session id all come back unchanged from storage
        // after a restart.
        auth = restart().getAuthDAO();
        assertEquals(token, auth.getToken());
        assertEquals(Boolean.FALSE, auth.isAnonymousSession());
        assertEquals(sessionId, auth.getMOSessionId());

        final AuthDAOImpl restarted = auth;
        assertNull(await(new Heard() {{ restarted.logout(this); }}).error);
        assertNull(restarted.getToken());
        assertNull(restarted.isAnonymousSession());
        // The second logout has no session left, so the server's not-logged-in error comes back.
        assertEquals("Log in first",
                await(new Heard() {{ restarted.logout(this); }}).error);
    }

    @Test
    public void deviceIdAloneOrAnEmptyCodeGivesAnAnonymousSessionKeptOnlyWhenSaved()
            throws Exception {
        Heard heard = new Heard();
        // With only a device id, the login gives an anonymous session with no session id; its
        // token is still accepted by the basket call below.
        api.getAuthDAO().login(null, null, "device-1", heard, true);
        await(heard);
        String token = api.getAuthDAO().getToken();
        assertNotNull(token);
        assertEquals(Boolean.TRUE, api.getAuthDAO().isAnonymousSession());
        assertNull(api.getAuthDAO().getMOSessionId());
        assertNull(await(new Heard() {{ api.getBasketDAO().getShoppingCart(null, this); }}).error);

        AuthDAOImpl auth = restart().getAuthDAO();
        assertEquals(token, auth.getToken());
        assertEquals(Boolean.TRUE, auth.isAnonymousSession());

        heard = new Heard();
        // A phone number with an empty code also gives an anonymous session, with a new token.
        // Because the last argument is false, a restart afterwards finds no token at all, not even
        // the one saved earlier.
        auth.login(PHONE, "", "device-2", heard, false);
        await(heard);
        assertEquals(Boolean.TRUE, auth.isAnonymousSession());
        assertFalse(token.equals(auth.getToken()));
        assertNull(restart().getAuthDAO().getToken());
    }

    @Test
    public void profileIsLoadedCachedAndUpdated() throws Exception {
        login();
        final AuthDAOImpl auth = api.getAuthDAO();
        Heard details = new Heard();
        // The call's direct return value is null here; the user arrives only through the listener.
        assertNull(auth.getUserDetails(details));
        User user = (User) await(details).data;
        assertEquals("Anna", user.getFirstName());
        // The cached copy holds fields the details response carried, including the email and the
        // address list.
        User cached = auth.getUserFromDb();
        assertEquals("anna@example.com", cached.getEmail());
        assertEquals("Damrak", cached.getAddresses().get(0).getStreet());

        final User renamed = new User();
        renamed.setFirstName("Annie");
        // A User with only the first name set is sent; both the returned user and the cached copy
        // carry the new name.
        assertEquals("Annie", ((User) await(new Heard() {{ auth.updateUser(renamed, this); }}).data)
                .getFirstName());
        assertEquals("Annie", auth.getUserFromDb().getFirstName());

        final ProfileAddress address = new ProfileAddress();
        address.setStreet("Rokin");
        address.setNumber("9");
        User moved = (User) await(new Heard() {{ auth.updateAddress(address, this); }}).data;
        assertEquals("Rokin", moved.getAddresses().get(0).getStreet());
        // After the address update, the stub still has the renamed first name, so the address call
        // leaves the earlier profile change in place.
        assertEquals("Annie", stub.userField("anna@example.com", "firstName"));

        User image = (User) await(new Heard() {{ auth.updateUserProfileImage(
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), this); }}).data;
        assertEquals(Long.valueOf(1), image.getId());
        assertTrue(stub.profileImages.get("1").length > 0);
        // parseUser turns a JSON string into a User and returns null for text that is not JSON,
        // without throwing.
        assertEquals("Bram", auth.parseUser("{\"id\": 2, \"firstName\": \"Bram\"}").getFirstName());
        assertNull(auth.parseUser("not json"));
    }

    @Test
    public void updateUserProfileSendsOnlyWhatChanged() throws Exception {
        login();
        final AuthDAOImpl auth = api.getAuthDAO();
        final User current = (User) await(new Heard() {{ auth.getUserDetails(this); }}).data;
        int requests = stub.requests.size();
        Heard unchanged = new Heard();
        // When the cached copy matches the current user, the listener is called once at once,
        // without await, with the very same object (== identity), and no request reaches the stub.
        auth.updateUserProfile(auth.getUserFromDb(), current, unchanged);
        assertEquals(1, unchanged.calls);
        assertTrue(unchanged.data == current);
        assertEquals(requests, stub.requests.size());

        final User updated = auth.getUserFromDb();
        updated.setLastName("Bakker");
        updated.getAddresses().get(0).setCity("Haarlem");
        // Changing the last name and one address's city sends exactly two requests, PUT user and
        // then POST user/address/, in that order, and the cached copy takes the new city.
        User result = (User) await(new Heard() {{ auth.updateUserProfile(updated, current, this); }}).data;
        assertEquals("Bakker", result.getLastName());
        assertEquals("Haarlem", result.getAddresses().get(0).getCity());
        assertEquals("Haarlem", auth.getUserFromDb().getAddresses().get(0).getCity());
        assertEquals(stub.requests.subList(requests, stub.requests.size()).toString(),
                "[PUT user, POST user/address/]");
    }

    @Test
    public void passwordsAreResetAndChanged() throws Exception {
        login();
        final AuthDAOImpl auth = api.getAuthDAO();
        // A reset for a known email is recorded by the stub; an unknown email gives the server's
        // error.
        assertNull(await(new Heard() {{ auth.resetPassword("bram@example.com", this); }}).error);
        assertEquals(Collections.singletonList("bram@example.com"), stub.passwordResets);
        assertEquals("No account has the email nobody@example.com",
                await(new Heard() {{ auth.resetPassword("nobody@example.com", this); }}).error);

        assertNull(await(new Heard() {{ auth.changePassword("tulip", "rose", this); }}).error);
        assertEquals("rose", stub.userField("anna@example.com", "password"));
        // The old password "tulip" no longer matches after the change to "rose", so the second
        // change fails and the stored password stays "rose".
        assertEquals("The current password is not right",
                await(new Heard() {{ auth.changePassword("tulip", "daisy", this); }}).error);
        assertEquals("rose", stub.userField("anna@example.com", "password"));
    }
}
