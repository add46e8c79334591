/*
 * Stand-in for Capacitor's Android bridge: one web-layer call, its arguments and its outcome.
 */
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {
    private final JSObject data;
    /** Takes the resolved data (null when resolved empty) or the rejection message. */
    private final BiConsumer<JSObject, String> outcome;

    PluginCall(JSObject data, BiConsumer<JSObject, String> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Double getDouble(String key, Double defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public void resolve(JSObject result) {
        outcome.accept(result, null);
    }

    public void resolve() {
        outcome.accept(null, null);
    }

    public void reject(String message) {
        outcome.accept(null, message);
    }
}
