/*
 * Shared preference keys, session and environment keys, and database name and version, exposed as
 * compile-time constants.
 */
package com.api.utils;

public interface NetworkConstant {

	String USER_TOKEN_KEY = "user_token";

	String NETWORK_PREFERENCE_KEY = "network_preff";

	String DATABASE_NAME = "MyOrderDB";

	int DATABASE_VERSION = 1;

	String USER_LOGGEDIN_KEY = "isUserLoggedin";

	String USER_NAME_KEY = "userName";

	String MY_ORDER_SESSION_ID = "myOrderSessionId";

	String ENVIRONMENT_NAME_KEY = "environmentName";
	
	String TALOGIN_ERROR = "TALoginError";
}
