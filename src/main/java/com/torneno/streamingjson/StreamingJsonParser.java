/*
 * Parses JSON from a Reader by recursive descent with one character of lookahead, reporting each
 * value to the registered listeners as start and end events instead of building a tree. Objects
 * and arrays recurse through parseValue; an object member pushes its name on the path stack while
 * its value is parsed, and every event gets a fresh array copy of that stack. Strings reach
 * listeners in chunks no longer than the string buffer, numbers as BigDecimal, literals as boolean
 * or null callbacks. Each consumed character goes through read, which tracks line and column and
 * feeds the ring buffer whose contents become the fragment of any JsonParseException.
 */
package com.torneno.streamingjson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Stack;

/**
 * Relatively simple implementation of a SAX-equivalent JSON parser.
 * Tracks the hierarchical structure of arrays and objects using a stack of named string paths.
 */
public final class StreamingJsonParser {

    /**
     * After parse sets it, this reader supports mark/reset, which peek relies on.
     */
    private Reader in;

    private JsonListenerNotifier notifier;

    /**
     * 1-based position of the next character to read; only read advances them.
     */
    private int line;
    private int column;

    /**
     * Member names from the root "." down to the current value; array elements push nothing, so
     * all items of an array share the array's path.
     */
    private Stack<String> path;
    /**
     * Created anew in each parse from diagnosticsSize, so setDiagnosticsSize takes effect at the
     * next parse call.
     */
    private RingBuffer diagnostics;

    // These should be tuned for the use case. Access
    // is not thread safe
    private int diagnosticsSize;
    private int stringValueBufferSize;
    private char[] stringValueBuf;
    /**
     * One buffer for all member names; each name is copied into a new String before the next name
     * overwrites it.
     */
    private char[] propertyNameBuf;

    /**
     * Private so instances come from getParser; the buffers allocated here are reused by every
     * parse on this instance.
     */
    private StreamingJsonParser() {
        notifier = new JsonListenerNotifier();

        // Maximum size for property names: 1K characters.
        propertyNameBuf = new char[1024];

        // 100 characters for error messages
        diagnosticsSize = 100;

        // 4K segment for string values
        stringValueBufferSize = 4096;
        stringValueBuf = new char[stringValueBufferSize];
    }

    // Convenience method for generating a parser
    public static StreamingJsonParser getParser() {
        return new StreamingJsonParser();
    }

    // Add additional callback sink
    public StreamingJsonParser addListener(final JsonListener jl) {
        notifier.addListener(jl);
        // Returning this lets configuration chain, as in
        // getParser().addListener(a).setBufferSize(512).
        return this;
    }

    /**
     * parse input data stream in SAX like mode
     *
     * @param in The reader of the stream to be parsed
     * @throws JsonParseException data stream is not in valid JSON format
     */
    public void parse(Reader in) throws JsonParseException {
        // Wrapping is needed only when the reader cannot mark, because peek does mark(1), read and
        // reset for its lookahead.
        this.in = in.markSupported() ? in : new BufferedReader(in);

        this.line = 1;
        this.column = 1;

        this.diagnostics = new RingBuffer(diagnosticsSize);

        // A new stack per call means names left on it by an earlier failed parse cannot leak into
        // this one.
        this.path = new Stack<>();

        // init runs before any input is read, so listeners get init even when parsing fails, while
        // cleanup is reached only after a successful parse.
        notifier.init();

        skipWhitespace();

        // Top-level events carry the path [".",] and a member "a" of the root object carries [".",
        // "a"].
        path.push(".");
        // Empty or whitespace-only input is not an error: it is reported as one start/end pair of
        // type OBJECT.
        if (peek(false) == -1) {
            notifier.startValue(path.toArray(new String[0]), JsonType.OBJECT);
            notifier.endValue(path.toArray(new String[0]), JsonType.OBJECT);
        } else parseValue();

        path.pop();

        skipWhitespace();

        // Trailing whitespace is accepted, but any other character after the first value fails
        // here, so "1 2" is rejected.
        readEof();

        notifier.cleanup();

    }

    /**
     *
     * Sets the input buffer size for string values. It is also used for
     * the size of each segment reported back to the listeners. A larger value will
     * lead to larger memory allocations.
     *
     * @param bufferSize
     *            Size of the input buffer
     */
    public StreamingJsonParser setBufferSize(int bufferSize) {
        // parseString loops on the array's length, so the new size applies to the next string
        // value read.
        this.stringValueBufferSize = bufferSize;
        stringValueBuf = new char[bufferSize];
        return this;
    }

    /**
     * Configure the size of the diagnostics panel for jobs run by this instance
     *
     * @param bufferSize
     *            The amount of characters to display in the diagnostic panel
     */
    public StreamingJsonParser setDiagnosticsSize(int bufferSize) {
        // Only stored here; the ring buffer is sized from it at the start of each parse.
        this.diagnosticsSize = bufferSize;
        return this;
    }

    private void parseValue() throws JsonParseException {
        // Picks the branch from the next character without consuming it; peek() makes end of input
        // an error here.
        int ch = peek();
        if (ch == '{') {
            parseObject();
        } else if (ch == '[') {
            parseArray();
        } else if (ch == '"') {
            parseString();
        } else if (Character.isDigit(ch) || ch == '-') {
            parseNumber();
        } else if (Character.isAlphabetic(ch)) {
            parseLiteral();
        } else {
            // The peeked character was never read, so it is added by hand to appear at the end of
            // the error fragment.
            diagnostics.insert((char) ch);
            exception("Unexpected character : '" + (char) ch + "'");
        }
    }

    private void parseObject() throws JsonParseException {
        parseObjectStart();
        skipWhitespace();
        // For "{}" the loop is skipped, so only the object's start and end events are sent.
        int ch = peek();
        // A trailing comma is rejected: after ',' the loop expects another member, so {"a":1,} fails
        // at the '}'.
        while (ch != '}') {
            parseNameValue();
            skipWhitespace();
            ch = peek();
            // Checked after each member, so {"a":1 "b":2} fails here at the second quote instead
            // of reading two members.
            if (ch != '}' && ch != ',') {
                diagnostics.insert((char) ch);
                exception("Unexpected character in object: '" + (char) ch + "'");
            }
            if (ch == ',') {
                read();
                skipWhitespace();
            }
        }
        parseObjectEnd();
    }

    private void parseObjectStart() throws JsonParseException {
        int ch = read();
        if (ch != '{') {
            exception("Expected object start, '{', got '" + (char) ch + "'");
        }
        // The start event fires before any member is parsed, so listeners see the object open
        // before its children.
        notifier.startValue(path.toArray(new String[0]), JsonType.OBJECT);
    }

    private void parseObjectEnd() throws JsonParseException {
        int ch = read();
        if (ch != '}') {
            exception("Expected object end, '}', got '" + (char) ch + "'");
        }
        notifier.endValue(path.toArray(new String[0]), JsonType.OBJECT);
    }

    private void parseNameValue() throws JsonParseException {
        // Member names only go onto the path; no STRING events are sent for them.
        String name = parseNameString();
        skipWhitespace();
        parseNameValueSeparator();
        skipWhitespace();
        // The name stays pushed just while its value is parsed, so every nested event carries it
        // and the pop restores the object's own path.
        path.push(name);
        parseValue();
        path.pop();
    }

    private String parseNameString() throws JsonParseException {
        parseStringBegin();
        int len = readString(propertyNameBuf);
        // A full buffer means no closing quote was found, so a name must be shorter than the
        // buffer: with 1024 slots, 1023 characters is the longest accepted.
        if (len >= propertyNameBuf.length) {
            exception("Property name too long");
        }
        return new String(propertyNameBuf, 0, len);
    }

    private void parseNameValueSeparator() throws JsonParseException {
        int ch = read();
        if (ch != ':') {
            exception("Expected ':', got '" + (char) ch + "'");
        }
    }

    private void parseArray() throws JsonParseException {
        parseArrayStart();
        skipWhitespace();
        int ch = peek();
        // As with objects, a trailing comma is rejected: [1,] fails when ']' is parsed as a value.
        while (ch != ']') {
            // No index is pushed for elements, so listeners tell array items apart only by event
            // order.
            parseValue();
            skipWhitespace();
            ch = peek();
            if (ch != ']' && ch != ',') {
                diagnostics.insert((char) ch);
                exception("Unexpected character in array: '" + (char) ch + "'");
            }
            if (ch == ',') {
                read();
                skipWhitespace();
            }
        }
        parseArrayEnd();
    }

    private void parseArrayStart() throws JsonParseException {
        int ch = read();
        if (ch != '[') {
            exception("Expected array start, '[', got '" + (char) ch + "'");
        }
        notifier.startValue(path.toArray(new String[0]), JsonType.ARRAY);
    }

    private void parseArrayEnd() throws JsonParseException {
        int ch = read();
        if (ch != ']') {
            exception("Expected array end, ']', got '" + (char) ch + "'");
        }
        notifier.endValue(path.toArray(new String[0]), JsonType.ARRAY);
    }

    private void parseString() throws JsonParseException {

        int len;
        parseStringBegin();

        notifier.startValue(path.toArray(new String[0]), JsonType.STRING);

        // A full buffer means the closing quote is still unread, so another chunk follows; with
        // 4096 slots a 10000-character string gives chunks of 4096, 4096 and 1808. A length that
        // is a multiple of the buffer ends with a zero-length chunk, as does an empty string. The
        // same array is reused, so listeners must copy the first len characters before returning.
        do {
            len = readString(stringValueBuf);
            notifier.stringPartialValue(stringValueBuf, len);
        } while (len == stringValueBuf.length);

        notifier.endValue(path.toArray(new String[0]), JsonType.STRING);

    }

    private void parseStringBegin() throws JsonParseException {
        int ch = read();
        if (ch != '"') {
            exception("Expected quote to begin string, got '" + (char) ch + "'");
        }
    }

    private void parseNumber() throws JsonParseException {
        StringBuilder sb = new StringBuilder();
        // Takes any run of these characters without checking their order and lets BigDecimal judge
        // it, so "1-2" or "1.2.3" fails below; peek(false) lets a top-level number end at end of
        // input.
        while ("0123456789.-+eE".indexOf(peek(false)) >= 0) {
            sb.append((char) read());
        }
        try {
            BigDecimal value = new BigDecimal(sb.toString());
            // Events are sent only after conversion succeeds, so an invalid number produces no
            // start event.
            notifier.startValue(path.toArray(new String[0]), JsonType.NUMBER);
            notifier.numberValue(value);
            notifier.endValue(path.toArray(new String[0]), JsonType.NUMBER);
        } catch (NumberFormatException e) {
            exception("Invalid number: " + sb.toString());
        }
    }

    private void parseLiteral() throws JsonParseException {
        String literal = readLiteral();
        // Only lowercase words match: for "True" readLiteral stops at the uppercase letter,
        // returns an empty string and the default branch rejects it.
        switch (literal) {
        case "true":
        case "false":
            notifier.startValue(path.toArray(new String[0]), JsonType.BOOLEAN);
            notifier.booleanValue("true".equals(literal));
            notifier.endValue(path.toArray(new String[0]), JsonType.BOOLEAN);
            break;
        case "null":
            notifier.startValue(path.toArray(new String[0]), JsonType.NULL);
            notifier.nullValue();
            notifier.endValue(path.toArray(new String[0]), JsonType.NULL);
            break;
        default:
            exception("Unknown literal value: \"" + literal + "\"");
        }
    }

    private int peek() throws JsonParseException {
        return peek(true);
    }

    /**
     * Looks one character ahead via mark(1), read and reset, so line, column and diagnostics are
     * untouched; with throwOnEof false it returns -1 at end of input for callers where stopping
     * there is allowed.
     */
    private int peek(boolean throwOnEof) throws JsonParseException {
        try {
            in.mark(1);
            int ch = in.read();
            in.reset();
            if (throwOnEof && ch == -1) {
                exception("Unexpected end of JSON document");
            }
            return ch;
        } catch (IOException e) {
            throw new JsonParseException("Error while peeking", e);
        }
    }

    /**
     * End of input is an error here; callers that may legitimately meet it check with peek(false)
     * first.
     */
    private int read() throws JsonParseException {
        try {
            int ch = in.read();
            if (ch == -1)
                exception("Unexpected end of JSON document");
            // Every consumed character is recorded, so the error fragment always ends with the
            // latest input; '\r' or a tab counts as one column.
            diagnostics.insert((char) ch);
            if (ch == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
            return ch;
        } catch (IOException e) {
            throw new JsonParseException("Error while reading", e);
        }
    }

    private String readLiteral() throws JsonParseException {
        StringBuilder sb = new StringBuilder();
        int ch = peek(false);
        int i = 0;
        // At most six lowercase letters are read; a seventh arrives with i at 6 and is rejected,
        // so "nullable" fails as too long.
        while (i <= 6 && Character.isLowerCase(ch)) {
            if (i > 5)
                exception("Literal value is too long");
            sb.append((char) read());
            ch = peek(false);
            i++;
        }
        return sb.toString();
    }

    private int readString(char[] buf) throws JsonParseException {
        int i;
        // Fills buf until the closing quote, which is consumed but not stored, or until buf is
        // full; a return value equal to buf.length therefore means the string continues.
        for (i = 0; i < buf.length; i++) {
            int ch = read();
            if (ch == '"')
                break;
            if (ch == '\\') {
                ch = readEscape();
                buf[i] = (char) ch;
            } else if (ch >= ' ') {
                buf[i] = (char) ch;
            } else {
                exception("Invalid control character in string: ^" + (char) (ch + 64));
            }
        }

        return i;
    }

    private int readEscape() throws JsonParseException {
        int ch = read();
        if (ch == '"')
            return '"';
        if (ch == '\\')
            return '\\';
        if (ch == '/')
            return '/';
        if (ch == 'b')
            return '\b';
        if (ch == 'f')
            return '\f';
        if (ch == 'n')
            return '\n';
        if (ch == 'r')
            return '\r';
        if (ch == 't')
            return '\t';
        if (ch == 'u') {
            int code = 0;
            for (int i = 0; i < 4; i++) {
                ch = read();
                int hex = "0123456789abcdef".indexOf(Character.toLowerCase(ch));
                if (hex >= 0) {
                    code = (code << 4) | hex;
                } else {
                    exception("Invalid character in Unicode escape sequence: " + (char) ch);
                }
            }
            return code;
        }
        exception("Unknown escape sequece \\" + (char) ch);
        // Never reached, because exception always throws; Java still needs a return here.
        return -1;
    }

    /**
     * Uses in.read directly because read treats end of input as an error, while here it is the
     * expected result.
     */
    private void readEof() throws JsonParseException {
        try {
            int ch = in.read();
            if (ch != -1)
                exception("Expected end of JSON document, got " + (char) ch);
        } catch (IOException e) {
            throw new JsonParseException("Error while reading", e);
        }
    }

    private void skipWhitespace() throws JsonParseException {
        // Character.isWhitespace also accepts characters such as form feed; peek(false) lets the
        // loop stop cleanly at end of input.
        while (Character.isWhitespace(peek(false))) {
            read();
        }
    }

    /**
     * Always throws; e.g. with size 100 after 250 characters read, the fragment is "..." plus
     * characters 151 to 250, then "..." if input remains.
     */
    private void exception(String message) throws JsonParseException {
        // A trailing "..." shows the fragment stops before the end of the input.
        boolean hasMoreInput = peek(false) != -1;
        String fragment = truncated(diagnostics.isTruncated()) + diagnostics.toString() + truncated(hasMoreInput);
        throw new JsonParseException(message, line, column, fragment);
    }

    private String truncated(boolean condition) {
        return condition ? "..." : "";
    }
}
