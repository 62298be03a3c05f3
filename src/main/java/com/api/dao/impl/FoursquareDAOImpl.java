package com.api.dao.impl;

import android.database.sqlite.SQLiteOpenHelper;

import com.api.dao.BaseDAO;
import com.api.dao.FoursquareDAO;
import com.api.network.HttpConnector;

/**
 * Built by ApiManager on the shared connector and database with the Foursquare app credentials;
 * it holds no calls yet, so the credentials are not kept.
 */
public class FoursquareDAOImpl extends BaseDAO implements FoursquareDAO {

    /**
     * clientId and clientSecret are accepted but not stored; only the BaseDAO arguments are kept.
     */
    public FoursquareDAOImpl(HttpConnector connector, SQLiteOpenHelper helper, String baseUrl,
            String clientId, String clientSecret) {
        super(connector, helper, baseUrl);
    }
}
