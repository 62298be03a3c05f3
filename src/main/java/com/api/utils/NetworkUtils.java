/*
 * Provides static helpers for network calls: a connectivity check and a signed authorization
 * header. createAuthorizationHeader stamps the key with the current time, adds the current token
 * from ApiManager's auth DAO when there is one, and appends a signature from getSignature over the
 * same timestamp and token.
 */
package com.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.api.dao.ApiManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NetworkUtils {

    /**
     * With key "abc" and timestamp 1234 this gives SPR k="abc",tm="1234", which later gets
     * optional t, then s and v fields.
     */
    private static final String HEADER_STRING = "SPR k=\"%s\",tm=\"%d\"";

    private NetworkUtils() {

    }

    public static boolean isOnline(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // This also returns true while a connection is still being set up, so a request may still
        // fail.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static String createAuthorizationHeader(String packageName,
                                                   String key,
                                                   String secret)
            throws InvalidKeyException, NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // The value is in seconds and is computed once, so the tm field and the signed value
        // always match.
        long timeStamp = System.currentTimeMillis() / 1000;

        String headerString = String.format(HEADER_STRING, key, timeStamp);

        // A null or empty token leaves out the t field entirely.
        if (!TextUtils.isEmpty(ApiManager.getInstance().getAuthDAO().getToken())) {
            headerString += ",t=\"" + ApiManager.getInstance().getAuthDAO().getToken() + "\"";
        }

        // trim strips the line break that Base64 adds when NO_WRAP is not set; a 20-byte digest
        // becomes 27 characters.
        headerString += ",s=\"" + getSignature(timeStamp, packageName, secret).trim() + "\",v=\"1\"";

        return headerString;
    }

    // HMAC-SHA1 over secret + timestamp + token, keyed with the secret, URL-safe Base64 without padding
    private static String getSignature(long timeStamp,
                                       String appBundleId,
                                       String secret)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec key = new SecretKeySpec(
                (secret).getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        // A null token is appended as the text "null" by string concatenation, so the signed
        // string is still well defined.
        String s = secret + timeStamp + ApiManager.getInstance().getAuthDAO().getToken();
        byte[] bytes = mac.doFinal(s.getBytes("UTF-8"));
        return new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_PADDING));
    }

}
