/*
 * Keeps the client's login state (token, session id and an anonymous flag) in memory, mirrored
 * from a private SharedPreferences file, and wraps the auth and user-profile HTTP endpoints in
 * DataLoader tasks. Each network method makes its request in doDBCall, stores any exception
 * message in errorMessage, and in onPostExecute calls either onError or onDataLoad on the
 * listener. Login and logout first write or clear the stored preferences, then call refreshSession
 * so the in-memory fields match, and only then run the postLogin or postLogout hook. User objects
 * returned by the server are cached in a local "user" table, which getUserFromDb reads back. A 401
 * error reported through onError clears the stored session unless its type is TALOGIN_ERROR.
 */
package com.api.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.api.dao.AuthDAO;
import com.api.dao.BaseDAO;
import com.api.listener.DataLoadListener;
import com.api.listener.DataLoader;
import com.api.listener.HttpErrorListener;
import com.api.model.APIException;
import com.api.model.MOSession;
import com.api.model.ProfileAddress;
import com.api.model.User;
import com.api.network.HttpConnector;
import com.api.network.parser.MOJsonParser;
import com.api.utils.JsonParserHelper;
import com.api.utils.Log;
import com.api.utils.NetworkConstant;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class AuthDAOImpl extends BaseDAO implements AuthDAO, HttpErrorListener {

    public static final String TAG = AuthDAOImpl.class.getSimpleName();
    /**
     * Holds the token, user name and session id that refreshSession(null) reads and that login,
     * logout and removeUserData write.
     */
    private final SharedPreferences userPreferences;

    private String token;
    private String moSessionId;
    /**
     * Three states: null when there is no token, true when there is a token but no user identity,
     * false otherwise; callers must handle null.
     */
    private Boolean anonymousSession;

    public AuthDAOImpl(final HttpConnector httpConnector, final SQLiteOpenHelper openHelper,
                       final String baseUrl, final Context context) {
        super(httpConnector, openHelper, baseUrl);
        userPreferences = context.getSharedPreferences(NetworkConstant.NETWORK_PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Loads any previously stored session, so the getters already reflect an earlier login
        // before any request is made.
        refreshSession(null);
    }

    /**
     * Fills the three fields from one of two sources: the stored preferences when moSession is
     * null, otherwise the given session object. The anonymous flag is decided differently per
     * source: from preferences it depends on a stored user name, from a MOSession it depends on a
     * non-empty session id. Example: preferences with token "abc" and user name "" give token
     * "abc" and anonymousSession true.
     */
    private void refreshSession(final MOSession moSession) {
        if (null == moSession) {
            // Copied as stored; after removeUserData this is the empty string rather than null,
            // whereas the token below becomes null because empty tokens are treated as absent.
            moSessionId = userPreferences.getString(NetworkConstant.MY_ORDER_SESSION_ID, null);
            if (!TextUtils.isEmpty(userPreferences.getString(NetworkConstant.USER_TOKEN_KEY, null))) {
                token = userPreferences.getString(NetworkConstant.USER_TOKEN_KEY, null);
                if (!TextUtils.isEmpty(userPreferences.getString(NetworkConstant.USER_NAME_KEY, null))) {
                    anonymousSession = false;
                } else {
                    anonymousSession = true;
                }
            } else {
                token = null;
                anonymousSession = null;
            }
        } else {
            moSessionId = moSession.getMoSessionId();
            if (!TextUtils.isEmpty(moSession.getKey())) {
                token = moSession.getKey();
                if (!TextUtils.isEmpty(moSession.getMoSessionId())) {
                    anonymousSession = false;
                } else {
                    anonymousSession = true;
                }
            } else {
                token = null;
                anonymousSession = null;
            }
        }
    }

    /**
     * deviceId is added whenever it is non-null, even if empty; phone and session are added only
     * as a pair when both are non-empty, so a blank code sends deviceId alone or no parameters at
     * all.
     */
    private List<NameValuePair> createLoginPara(String number, String code, String deviceId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (deviceId != null)
            params.add(new BasicNameValuePair("deviceId", deviceId));
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(code)) {
            params.add(new BasicNameValuePair("phone", number));
            params.add(new BasicNameValuePair("session", code));
        }
        return params;
    }

    /**
     * Sends a GET to auth/login and parses the response as a MOSession; saveToken decides whether
     * the session survives in preferences.
     */
    public void login(final String number,
                      final String code,
                      final String deviceId,
                      final DataLoadListener listener,
                      final boolean saveToken) {
        new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    return connector.executeRequest(baseUrl + "auth/login", "GET",
                            createLoginPara(number, code, deviceId),
                            null,
                            new MOJsonParser(MOSession.class));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            // Order matters: preferences are written or cleared first, then the in-memory fields
            // are set from the response, then the postLogin hook runs, and the listener is called
            // last so it sees the updated session.
            protected void onPostExecute(Object result) {
                if (result instanceof MOSession) {
                    if (saveToken) {
                        final SharedPreferences.Editor networkEditor = userPreferences.edit();
                        networkEditor.putString(NetworkConstant.USER_TOKEN_KEY, ((MOSession) result).getKey());
                        // Storing the phone number as the user name makes a later
                        // refreshSession(null) mark the session non-anonymous whenever the number
                        // was non-empty.
                        networkEditor.putString(NetworkConstant.USER_NAME_KEY, number);
                        networkEditor.putString(NetworkConstant.MY_ORDER_SESSION_ID, ((MOSession) result).getMoSessionId());
                        networkEditor.commit();
                    } else {
                        // With saveToken false the stored session is wiped, but the fields set
                        // just below still hold this login until the next refreshSession(null),
                        // for example after a 401 or a logout.
                        removeUserData();
                    }
                    refreshSession((MOSession) result);
                    postLogin((MOSession) result);
                } else {
                    // Any non-MOSession result, including null, falls back to whatever session is
                    // already stored.
                    refreshSession(null);
                    postLogin(null);
                }

                if (listener != null) {
                    // A null result with no exception message gets a generic message; a non-null
                    // result with no message is passed on even if it is not a MOSession.
                    if (result == null && TextUtils.isEmpty(errorMessage)) {
                        listener.onError("cannot reach to server please try again later");
                    } else if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        }.executeAsync();
    }

    /**
     * Local session data is cleared in onPostExecute whether or not the server request succeeded.
     */
    public void logout(final DataLoadListener listener) {
        new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    connector.executeRequest(baseUrl + "auth/logout", "GET", null, null);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                removeUserData();
                refreshSession(null);
                // doDBCall always returns null here, so postLogout receives null and a successful
                // listener gets onDataLoad(null).
                postLogout(result == null ? null : result.toString());
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(result);
                    else
                        listener.onError(errorMessage);
                }
            }
        }.executeAsync();
    }

    /**
     * Writes empty strings instead of removing the keys; refreshSession treats an empty token as
     * no session.
     */
    private void removeUserData() {
        final SharedPreferences.Editor networkEditor = userPreferences.edit();
        networkEditor.putString(NetworkConstant.USER_TOKEN_KEY, "");
        networkEditor.putString(NetworkConstant.USER_NAME_KEY, "");
        networkEditor.putString(NetworkConstant.MY_ORDER_SESSION_ID, "");
        networkEditor.commit();
    }

    /**
     * Empty hook for subclasses, called after the session fields have been refreshed and before
     * the listener is notified.
     */
    protected void postLogin(MOSession result) {
    }

    protected void postLogout(String result) {
    }

    /**
     * Returns the cached user right away and delivers the server copy later through the listener.
     * The cache is read right after the request is started, so the returned value is what was
     * stored before this response arrives.
     */
    public User getUserDetails(final DataLoadListener listener) {
        new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    return connector.executeRequest(baseUrl + "user", "GET", null, null, new MOJsonParser(User.class));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                User user = null;
                if (result instanceof User) {
                    user = (User) result;
                    if (mOpenHelper != null)
                        try {
                            // The table keeps at most one user: all rows are deleted, then the new
                            // one is inserted. If the insert hits a constraint violation, the row
                            // is updated by id instead, which needs a non-null id.
                            delete("user", null, null);
                            insert("user", user.getDbContentValues());
                        } catch (SQLiteConstraintException ex) {
                            update("user", user.getDbContentValues(), "id =? ",
                                    new String[]{user.getId().toString()});
                        }
                }
                if (listener != null) {

                    // When the result is not a User and there is no error message, the listener
                    // receives null.
                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(user);
                    else
                        listener.onError(errorMessage);
                }
            }
        }.executeAsync();
        return getUserFromDb();
    }

    /**
     * Only non-empty fields go into the map, so blank values are left out of the request body
     * rather than sent as empty strings; for example first name "Ann" and last name "" give only
     * firstName=Ann.
     */
    private Map<String, String> getUserInfo(User user) {
        Map<String, String> mapUser = new HashMap<String, String>();
        if (!TextUtils.isEmpty(user.getFirstName()))
            mapUser.put("firstName", user.getFirstName());
        if (!TextUtils.isEmpty(user.getLastName()))
            mapUser.put("lastName", user.getLastName());
        if (!TextUtils.isEmpty(user.getMobilePhone()))
            mapUser.put("mobilePhone", user.getMobilePhone());
        if (!TextUtils.isEmpty(user.getEmail()))
            mapUser.put("email", user.getEmail());
        return mapUser;
    }

    /**
     * Same filtering as getUserInfo: empty address fields are omitted from the body.
     */
    private Map<String, String> getUserAddressInfo(ProfileAddress address) {
        Map<String, String> mapUser = new HashMap<String, String>();
        if (!TextUtils.isEmpty(address.getCity()))
            mapUser.put("city", address.getCity());
        if (!TextUtils.isEmpty(address.getPostCode()))
            mapUser.put("postCode", address.getPostCode());
        if (!TextUtils.isEmpty(address.getStreet()))
            mapUser.put("street", address.getStreet());
        if (!TextUtils.isEmpty(address.getNumber()))
            mapUser.put("number", address.getNumber());
        return mapUser;
    }

    /**
     * If neither the user info nor the address changed, the listener is called at once with
     * currentUser and no request is made. If both changed, a PUT and then a POST are sent, and the
     * POST response replaces the PUT response as the result.
     */
    public void updateUserProfile(final User updatedUser, final User currentUser, final DataLoadListener listener) {
        final boolean hasUserInfoChanged = currentUser.hasUserInfoChanged(updatedUser, currentUser);
        final boolean hasUserAddressChanged = currentUser.hasUserAddressChanged(updatedUser, currentUser);
        if (!hasUserAddressChanged && !hasUserInfoChanged) {
            if (listener != null) {
                listener.onDataLoad(currentUser);
            }
        } else {
            new DataLoader() {

                @Override
                public Object doDBCall() {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // Turns off Jackson's error for serializing objects that have no
                        // properties.
                        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                        User resObj = null;
                        if (hasUserInfoChanged) {
                            String jsonString = mapper.writeValueAsString(getUserInfo(updatedUser));
                            // If this PUT throws, the catch leaves the whole block, so the address
                            // POST is not sent.
                            resObj = (User) connector.executeRequest(baseUrl + "user", "PUT", null, jsonString, new MOJsonParser(User.class));
                        }
                        if (hasUserAddressChanged) {
                            // Only the first address in updatedUser's list is sent; an empty list
                            // throws here and the exception message becomes errorMessage.
                            String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getUserAddressInfo(updatedUser.getAddresses().get(0)));
                            resObj = (User) connector.executeRequest(baseUrl + "user/address/", "POST", null, jsonString, new MOJsonParser(User.class));
                        }
                        return resObj;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        errorMessage = e.getMessage();
                    }
                    return null;
                }

                protected void onPostExecute(Object result) {
                    User user = null;
                    if (result instanceof User) {
                        user = (User) result;
                        if (mOpenHelper != null)
                            try {
                                delete("user", null, null);
                                insert("user", user.getDbContentValues());
                            } catch (SQLiteConstraintException ex) {
                                update("user", user.getDbContentValues(), "id =? ",
                                        new String[]{user.getId().toString()});
                            }
                    }
                    if (listener != null) {

                        if (TextUtils.isEmpty(errorMessage))
                            listener.onDataLoad(user);
                        else
                            listener.onError(errorMessage);
                    }
                }
            }.executeAsync();
        }
    }

    /**
     * Sends only the user-info fields with a PUT and refreshes the local user cache the same way
     * getUserDetails does; the started loader is returned to the caller.
     */
    public DataLoader updateUser(final User user, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                    String jsonString = mapper.writeValueAsString(getUserInfo(user));
                    return connector.executeRequest(baseUrl + "user", "PUT", null, jsonString, new MOJsonParser(User.class));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                User user = null;
                if (result instanceof User) {
                    user = (User) result;
                    if (mOpenHelper != null)
                        try {
                            delete("user", null, null);
                            insert("user", user.getDbContentValues());
                        } catch (SQLiteConstraintException ex) {
                            update("user", user.getDbContentValues(), "id =? ",
                                    new String[]{user.getId().toString()});
                        }
                }
                if (listener != null) {

                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(user);
                    else
                        listener.onError(errorMessage);
                }
            }
        };

        dataLoader.executeAsync();
        return dataLoader;
    }

    /**
     * POSTs a single address; the response is not written to the user cache and is passed to the
     * listener as is.
     */
    public DataLoader updateAddress(final ProfileAddress userProfileAddress, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {

            @Override
            public Object doDBCall() {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                try {
                    String jsonString = mapper.writerWithDefaultPrettyPrinter().
                            writeValueAsString(getUserAddressInfo(userProfileAddress));
                    return connector.executeRequest(baseUrl + "user/address/", "POST", null, jsonString, new MOJsonParser(User.class));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(result);
                    else
                        listener.onError(errorMessage);
                }
            }
        };

        dataLoader.executeAsync();
        return dataLoader;
    }

    /**
     * Uploads the bitmap through the connector's image request and parses the returned JSON into a
     * User.
     */
    public DataLoader updateUserProfileImage(final Bitmap image, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    String jsonString = connector.executeRequestForImage(baseUrl + "user/image", "POST", image);
                    // parseUser returns null on malformed JSON, which is reported as the general error.
                    User user = parseUser(jsonString);
                    // If the connector has no error message either, errorMessage stays empty and
                    // the listener gets onDataLoad(null).
                    if (user == null)
                        errorMessage = connector.getErrorMessage();
                    return user;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(result);
                    else
                        listener.onError(errorMessage);
                }
            }
        };

        dataLoader.executeAsync();
        return dataLoader;
    }

    /**
     * Returns the first row of the user table, or null when there is no open helper, no cursor, no
     * rows, or the User cannot be built from the row; the cursor is closed on every path.
     */
    public User getUserFromDb() {
        if (mOpenHelper == null)
            return null;
        Cursor c = query("user", null, null, null, null);
        User user = null;
        if (c != null && c.getCount() > 0) {
            try {
                if (c.moveToFirst()) {
                    user = new User(c);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on looping over product", e);
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }
        return user;
    }

    /**
     * The body is the string "email=" followed by the URL-encoded address.
     */
    private DataLoader resetPassword(final String emailAddress, final DataLoadListener listener, final String url) {
        DataLoader dataLoader = new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    return connector.executeRequest(baseUrl + url, "POST", null, "email=" + URLEncoder.encode(emailAddress, "UTF-8"));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                if (listener != null) {

                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(result);
                    else
                        listener.onError(errorMessage);
                }
            }
        };

        dataLoader.executeAsync();
        return dataLoader;
    }

    public DataLoader resetPassword(final String emailAddress, final DataLoadListener listener) {
        // Public entry point that fixes the path to password/reset.
        return resetPassword(emailAddress, listener, "password/reset");
    }

    /**
     * Parameters are built on the calling thread; if either password is empty, the POST is sent
     * with an empty parameter list and any check is left to the server.
     */
    public DataLoader changePassword(final String oldPassword, final String newPassword, final DataLoadListener listener) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
            params.add(new BasicNameValuePair("oldPassword", oldPassword));
            params.add(new BasicNameValuePair("newPassword", newPassword));
        }
        DataLoader dataLoader = new DataLoader() {

            @Override
            public Object doDBCall() {
                try {
                    return connector.executeRequest(baseUrl + "auth/password", "POST", params, null);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                if (listener != null) {

                    if (TextUtils.isEmpty(errorMessage))
                        listener.onDataLoad(result);
                    else
                        listener.onError(errorMessage);
                }
            }
        };

        dataLoader.executeAsync();
        return dataLoader;
    }

    /**
     * Uses the shared mapper from JsonParserHelper and returns null on any mapping or IO failure,
     * logging the message instead of throwing.
     */
    public User parseUser(String jsonString) {
        User user = null;
        try {
            user = JsonParserHelper.getObjectMapper().readValue(jsonString, User.class);
        } catch (JsonGenerationException e) {
            Log.e(TAG, e.getMessage());
        } catch (JsonMappingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return user;
    }

    /**
     * May return null when there is no session, so callers must not unbox it without checking.
     */
    public Boolean isAnonymousSession() {
        return anonymousSession;
    }

    public String getToken() {
        return token;
    }

    public String getMOSessionId() {
        return moSessionId;
    }

    /**
     * Clears stored and in-memory session data only for a 401 whose error type is not
     * TALOGIN_ERROR; a null exception is ignored. postLogout is not called on this path.
     */
    public void onError(int code, APIException apiException) {
        if (apiException != null && code == 401 && !apiException.getType().equalsIgnoreCase(NetworkConstant.TALOGIN_ERROR)) {
            removeUserData();
            refreshSession(null);
        }
    }
}
