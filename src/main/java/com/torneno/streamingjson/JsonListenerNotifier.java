/*
 * Fans each JsonListener callback out to every registered listener, so the parser can treat many
 * sinks as one.
 */
package com.torneno.streamingjson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class JsonListenerNotifier implements JsonListener {

    /**
     * Call order follows registration order; a listener added twice is called twice per event.
     */
    List<JsonListener> listeners;

    public JsonListenerNotifier() {
        listeners = new ArrayList<>();
    }

    public void addListener(JsonListener jl) {
        listeners.add(jl);
    }

    public void init() {
        for (JsonListener l: listeners) {
            l.init();
        }
    }

    public void startValue(String[] path, JsonType type) {
        for (JsonListener l: listeners) {
            // Every listener receives the same path array, so a listener that changes its contents
            // changes what later listeners see.
            l.startValue(path, type);
        }
    }

    public void endValue(String[] path, JsonType type) {
        for (JsonListener l: listeners) {
            l.endValue(path, type);
        }
    }

    public void stringPartialValue(char[] chars, int len) {
        for (JsonListener l: listeners) {
            l.stringPartialValue(chars, len);
        }
    }

    public void numberValue(BigDecimal value) {
        for (JsonListener l: listeners) {
            l.numberValue(value);
        }
    }

    public void booleanValue(boolean value) {
        for (JsonListener l: listeners) {
            l.booleanValue(value);
        }
    }

    public void nullValue() {
        for (JsonListener l: listeners) {
            l.nullValue();
        }
    }

    /**
     * Overridden so custom values reach each listener; each listener's own customValue runs, which
     * does nothing unless that listener overrides the default.
     */
    public void customValue(final Object value) {
        for (JsonListener l: listeners) {
            l.customValue(value);
        }
    }

    public void cleanup() {
        for (JsonListener l: listeners) {
            l.cleanup();
        }
    }

}
