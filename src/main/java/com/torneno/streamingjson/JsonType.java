/*
 * Kinds of value named in start and end callbacks.
 */
package com.torneno.streamingjson;

public enum JsonType {
    OBJECT,
    ARRAY,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    CUSTOM
}
