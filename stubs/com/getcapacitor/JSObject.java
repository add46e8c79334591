/*
 * Stand-in for Capacitor's Android bridge: a JSON object whose puts need no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Failed puts throw here; Capacitor's JSObject swallows the error and returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
