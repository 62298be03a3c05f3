package com.api.listener;

import com.api.model.APIException;

/**
 * Told by HttpConnector of every error status it turns into an exception.
 */
public interface HttpErrorListener {

    /**
     * code is the HTTP status that e was made from.
     */
    void onError(int code, APIException e);
}
