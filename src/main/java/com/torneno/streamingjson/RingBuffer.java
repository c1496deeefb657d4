/*
 * Keeps the most recent characters inserted, overwriting the oldest once full.
 */
package com.torneno.streamingjson;

public class RingBuffer {

    private char[] buffer;
    private int pos;
    private boolean isTruncated;

    public RingBuffer(int size) {
        pos = 0;
        buffer = new char[size];
    }

    public void insert(char c) {
        buffer[pos++] = c;
        if (pos >= buffer.length) {
            pos = 0;
            isTruncated = true;
        }
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    public String toString() {
        // After wrapping, the oldest run is buffer[pos..end) and then buffer[0..pos); size 4 after
        // "abcdef" holds "efcd" with pos 2, giving "cdef".
        return (isTruncated ? new String(buffer, pos, buffer.length - pos) : "") + new String(buffer, 0, pos);
    }
}
