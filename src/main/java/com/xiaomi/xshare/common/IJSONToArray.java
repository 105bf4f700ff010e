package com.xiaomi.xshare.common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one server page into items.
 */
public interface IJSONToArray<T> {
    /**
     * Runs on the UI thread. Appends the page's items to destination and returns the number of
     * entries the page held.
     */
    int execute(JSONObject source, ArrayList<T> destination, boolean needPrepare) throws JSONException;

    /**
     * Runs on the worker thread that fetched the page, before execute.
     */
    void doInBackground(JSONObject source, boolean isCached) throws JSONException;
}
