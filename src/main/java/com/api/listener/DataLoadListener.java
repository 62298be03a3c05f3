package com.api.listener;

/**
 * Receives the outcome of a DataLoader on the main thread: the loaded data, or the error text.
 */
public interface DataLoadListener {

    /**
     * data's type depends on the call made; callers cast it.
     */
    void onDataLoad(Object data);

    /**
     * errorMessage is the text the failed call reports.
     */
    void onError(String errorMessage);
}
