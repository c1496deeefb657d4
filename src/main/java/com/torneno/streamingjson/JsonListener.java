/*
 * Callbacks a parser drives: init first, then nested startValue/endValue pairs carrying path and
 * type with scalar payloads between, then cleanup.
 */
package com.torneno.streamingjson;

import java.math.BigDecimal;

public interface JsonListener {
    void init();
    void startValue(String[] path, JsonType type);
    void endValue(String[] path, JsonType type);
    void stringPartialValue(char[] chars, int len);
    void numberValue(BigDecimal value);
    void booleanValue(boolean value);
    void nullValue();
    default void customValue(final Object value) {}
    void cleanup();

}
