/*
 * Builds a single process-wide entry point that wires every data-access object to one HTTP
 * connector, one database helper and one base URL. The base URL is read from private shared
 * preferences, seeded with the value passed to init on first run, and changeEnvironment rewrites
 * it and pushes it into the DAOs. init must run before getInstance returns anything but null.
 * Setters at the end forward credentials and error texts to the connector from
 * HttpConnector.getInstance.
 */
package com.api.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.api.dao.db.DBAdapter;
import com.api.dao.impl.AppVersionDAOImpl;
import com.api.dao.impl.AuthDAOImpl;
import com.api.dao.impl.BasketDAOImpl;
import com.api.dao.impl.CatalogDAOImpl;
import com.api.dao.impl.CouponDAOImpl;
import com.api.dao.impl.FavouriteDAOImpl;
import com.api.dao.impl.FoursquareDAOImpl;
import com.api.dao.impl.MerchantDAOImpl;
import com.api.dao.impl.MovieDAOImpl;
import com.api.dao.impl.NotificationDAOImpl;
import com.api.dao.impl.ParkingSessionDAOImpl;
import com.api.dao.impl.ThuisAfgehaaldDAOImpl;
import com.api.dao.impl.TicketDAOImpl;
import com.api.dao.tb.TBRestaurantsDAO;
import com.api.dao.tb.impl.TBRestaurantsDAOImpl;
import com.api.network.HttpConnector;
import com.api.utils.NetworkConstant;

public class ApiManager {

	/**
	 * Set only by init; each init call replaces it with a fresh manager and fresh DAOs.
	 */
	static private ApiManager self;
	private String mBaseUrl;
	/**
	 * Static, so a later init swaps the helper, while DAOs built earlier keep the one they were
	 * given.
	 */
	private static DBAdapter.DatabaseHelper mOpenHelper;
	private final Context mContext;
	private SharedPreferences userPreferences;
	/**
	 * Volatile so the spin loop in the constructor sees the write made by the worker thread.
	 */
	private static volatile boolean initHttpConnector = false;

	public static ApiManager getInstance() {
		return self;
	}

	public static void init(String baseUrl, Context context, String foursquareClientId, String foursquareClientSecret, String myorderAccessKey, String myorderSecret) {
		self = new ApiManager(baseUrl, context, foursquareClientId, foursquareClientSecret, myorderAccessKey, myorderSecret);
	}

	private ApiManager(String baseUrl, final Context context, String foursquareClientId, String foursquareClientSecret, String myorderAccessKey, String myorderSecret) {
		// On the main thread, the first HttpConnector.getInstance call runs on a separate thread,
		// and the loop below blocks the caller until that thread sets the flag. Off the main
		// thread this step is skipped, and the call further down creates the connector directly.
		if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                public void run() {
                    HttpConnector.getInstance(context);
                    initHttpConnector = true;
                }
            }).start();

            while (initHttpConnector != true) {}
        }

		mContext = context;

		// mContext must be assigned before this call, since the lazy preference lookup reads it.
		SharedPreferences userPref = getUserPrefSharedPreference();

		HttpConnector httpConnector = HttpConnector.getInstance(mContext);
		httpConnector.setAccessKey(myorderAccessKey);
		httpConnector.setSecret(myorderSecret);

		// A stored environment takes priority over the baseUrl argument. On first run the stored
		// value is empty, so baseUrl is written and read back. If "X" is already stored, mBaseUrl
		// becomes "X" and the argument is ignored.
		if (userPref != null) {
			String environmentKey = userPref.getString(NetworkConstant.ENVIRONMENT_NAME_KEY, "");
			if (TextUtils.isEmpty(environmentKey)) {
				SharedPreferences.Editor editor = userPref.edit();
				editor.putString(NetworkConstant.ENVIRONMENT_NAME_KEY, baseUrl);
				editor.commit();
			}
			this.mBaseUrl = userPref.getString(NetworkConstant.ENVIRONMENT_NAME_KEY, baseUrl);
		} else {
			this.mBaseUrl = baseUrl;
		}
		
		mOpenHelper = new DBAdapter.DatabaseHelper(context);

		catalogDAO = new CatalogDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		appVersionDAO = new AppVersionDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		merchantDAO = new MerchantDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		authDAO = new AuthDAOImpl(httpConnector, mOpenHelper, mBaseUrl, context);
		basketDAO = new BasketDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		couponDAO = new CouponDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		thuisAfgehaaldDAO = new ThuisAfgehaaldDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		movieDAO = new MovieDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		// Foursquare gets the fixed venues endpoint and its own client credentials instead of
		// mBaseUrl, and keeps that endpoint when the environment changes.
		foursquareDAO = new FoursquareDAOImpl(httpConnector, mOpenHelper, FOURSQUARE_BASE_URL, foursquareClientId, foursquareClientSecret);
		notificationDAO = new NotificationDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		restaurantsDAO = new TBRestaurantsDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		parkingSessionDAO = new ParkingSessionDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		favouriteDAO = new FavouriteDAOImpl(httpConnector, mOpenHelper, mBaseUrl);
		ticketDAO = new TicketDAOImpl(httpConnector, mOpenHelper, mBaseUrl);

		// Must follow the construction of authDAO; the auth DAO is the object the connector
		// notifies of HTTP errors.
		httpConnector.setHttpErrorListener(authDAO);
	}

	/**
	 * Persists the new URL first, so the next init reads it back, then updates the live singleton.
	 * Writes go through getInstance(), so they reach the manager stored in self rather than
	 * necessarily this one.
	 */
	public void changeEnvironment(String newBaseURL) {
		SharedPreferences.Editor editor = getUserPrefSharedPreference().edit();
		editor.putString(NetworkConstant.ENVIRONMENT_NAME_KEY, newBaseURL);
		editor.commit();
		getInstance().mBaseUrl = newBaseURL;
		updateBaseURL();
	}

	/**
	 * Copies the current singleton URL into each DAO. A DAO added to the manager must also be
	 * added here, or it keeps the old environment after a switch.
	 */
	private void updateBaseURL() {

		getInstance().catalogDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().appVersionDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().merchantDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().authDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().basketDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().couponDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().thuisAfgehaaldDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().movieDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().foursquareDAO.setBaseUrl(FOURSQUARE_BASE_URL);
		getInstance().notificationDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().restaurantsDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().parkingSessionDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().ticketDAO.setBaseUrl(getInstance().mBaseUrl);
		getInstance().favouriteDAO.setBaseUrl(getInstance().mBaseUrl);
	}

	// Preference Control =======================
	public SharedPreferences getUserPreferences() {
		return userPreferences;
	}

	/**
	 * Replacing this object also changes where the constructor's environment lookup and
	 * changeEnvironment read and write, because getUserPrefSharedPreference returns it once it is
	 * non-null.
	 */
	public void setUserPreferences(SharedPreferences userPreferences) {
		this.userPreferences = userPreferences;
	}

	/**
	 * Synchronized so that concurrent first calls load the private network preferences only once.
	 */
	public synchronized SharedPreferences getUserPrefSharedPreference() {
		if (userPreferences == null) {
			userPreferences = mContext.getSharedPreferences(NetworkConstant.NETWORK_PREFERENCE_KEY,
					Context.MODE_PRIVATE);
		}
		return userPreferences;
	}

	// DAO Impls =======================
	private final CatalogDAOImpl catalogDAO;

	public CatalogDAO getCatalogDAO() {
		return catalogDAO;
	}

	public Context getContext() {
		return mContext;
	}

	private final AppVersionDAOImpl appVersionDAO;

	private final AuthDAOImpl authDAO;

	private final MerchantDAOImpl merchantDAO;

	private final BasketDAOImpl basketDAO;

	private final CouponDAOImpl couponDAO;

	private final ThuisAfgehaaldDAOImpl thuisAfgehaaldDAO;

	private final MovieDAOImpl movieDAO;

	private final FoursquareDAOImpl foursquareDAO;

	private final NotificationDAOImpl notificationDAO;

	private final FavouriteDAOImpl favouriteDAO;

	private final TBRestaurantsDAOImpl restaurantsDAO;
	
	private final ParkingSessionDAOImpl parkingSessionDAO;

	private final TicketDAOImpl ticketDAO;

	public MerchantDAO getMerchantDAO() {
		return merchantDAO;
	}

	public AppVersionDAO getAppVersionDAO() {
		return appVersionDAO;
	}

	public CouponDAO getCouponDAO() {
		return couponDAO;
	}

	public MovieDAO getMovieDAO() {
		return movieDAO;
	}

	private static final String FOURSQUARE_BASE_URL = "https://api.foursquare.com/v2/venues/";

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public FoursquareDAO getFoursquareDAO() {
		return foursquareDAO;
	}

	public NotificationDAO getNotificationDAO() {
		return notificationDAO;
	}

	public TBRestaurantsDAO getRestaurantsDAO() {
		return restaurantsDAO;
	}
	
	public ParkingSessionDAO getParkingSessionDAO() {
		return parkingSessionDAO;
	}

	public FavouriteDAO getFavouriteDAO() {
		return favouriteDAO;
	}

	public TicketDAO getTicketDAO() {
		return ticketDAO;
	}

	/**
	 * Returns the concrete class, unlike most getters here, so callers can reach members beyond a
	 * DAO interface.
	 */
	public AuthDAOImpl getAuthDAO() {
		return authDAO;
	}

	public ThuisAfgehaaldDAOImpl getThuisAfgehaaldDAO() {
		return thuisAfgehaaldDAO;
	}

	/**
	 * Goes through HttpConnector.getInstance on each call instead of keeping a reference, like the
	 * three setters that follow.
	 */
	public void setMyorderAccessKey(String myorderAccessKey) {
		HttpConnector.getInstance(mContext).setAccessKey(myorderAccessKey);
	}

	public void setMyorderSecret(String myorderSecret) {
		HttpConnector.getInstance(mContext).setSecret(myorderSecret);
	}

	public void setGeneralErrorMessage(String errorMessage) {
		HttpConnector.getInstance(mContext).setErrorMessage(errorMessage);
	}

	public void setInternetConnectionErrorMessage(String internetNotAvailableMessage) {
		HttpConnector.getInstance(mContext).setInternetNotAvailableMessage(internetNotAvailableMessage);
	}

	public BasketDAOImpl getBasketDAO() {
		return basketDAO;
	}
	
	
}
