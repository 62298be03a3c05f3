package com.api.dao.tb.impl;

import android.database.sqlite.SQLiteOpenHelper;

import com.api.dao.BaseDAO;
import com.api.dao.tb.TBRestaurantsDAO;
import com.api.network.HttpConnector;

/**
 * Built by ApiManager on the shared connector and database; it holds no calls yet.
 */
public class TBRestaurantsDAOImpl extends BaseDAO implements TBRestaurantsDAO {

    /**
     * Passes the shared connector, helper and base URL straight to BaseDAO unchanged.
     */
    public TBRestaurantsDAOImpl(HttpConnector connector, SQLiteOpenHelper helper, String baseUrl) {
        super(connector, helper, baseUrl);
    }
}
