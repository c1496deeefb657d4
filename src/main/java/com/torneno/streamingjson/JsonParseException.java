/*
 * Signals a parse failure with the line, column and nearby input text, or wraps an I/O error as
 * its cause.
 */
package com.torneno.streamingjson;

public class JsonParseException extends Exception {

    private int line;
    private int column;
    private String fragment;

    public JsonParseException(String msg, int line, int column, String fragment) {
        super(String.format("%s at line: %d, column: %d", msg, line, column));
        this.line = line;
        this.column = column;
        this.fragment = fragment;
    }

    public JsonParseException(String msg, Throwable t) {
        super(msg, t);
        // Wrapped I/O errors carry no position: line and column are -1 and the fragment stays
        // null.
        line=-1;
        column=-1;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getFragment() {
        return fragment;
    }
}
