package com.api.dao.impl;

import android.database.sqlite.SQLiteOpenHelper;

import com.api.dao.BaseDAO;
import com.api.dao.FavouriteDAO;
import com.api.network.HttpConnector;

/**
 * Built by ApiManager on the shared connector and database; it holds no calls yet.
 */
public class FavouriteDAOImpl extends BaseDAO implements FavouriteDAO {

    /**
     * Passes the shared connector, helper and base URL straight to BaseDAO.
     */
    public FavouriteDAOImpl(HttpConnector connector, SQLiteOpenHelper helper, String baseUrl) {
        super(connector, helper, baseUrl);
    }
}
