package com.torneno.streamingjson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamingJsonParserTest {

    /** Writes each event it gets as one line, prefixed with its name, and publishes the count. */
    static class Recorder extends AbstractPublisher implements JsonListener {
        final String name;
        final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        private void add(String event) {
            events.add(name + event);
        }

        public void init() { add("init"); }
        public void startValue(String[] path, JsonType type) { add("start " + type + " " + String.join("/", path)); }
        public void endValue(String[] path, JsonType type) { add("end " + type + " " + String.join("/", path)); }
        public void stringPartialValue(char[] chars, int len) { add("string " + new String(chars, 0, len)); }
        public void numberValue(BigDecimal value) { add("number " + value); }
        public void booleanValue(boolean value) { add("boolean " + value); }
        public void nullValue() { add("null"); }
        public void customValue(Object value) { add("custom " + value); }
        public void cleanup() {
            add("cleanup");
            publishResults(events.size());
        }
    }

    private static List<String> parse(StreamingJsonParser parser, String json) throws JsonParseException {
        List<String> events = new ArrayList<>();
        parser.addListener(new Recorder("", events)).parse(new StringReader(json));
        return events;
    }

    private static List<String> parse(String json) throws JsonParseException {
        return parse(StreamingJsonParser.getParser(), json);
    }

    private static JsonParseException error(String json, String message) {
        JsonParseException e = assertThrows(JsonParseException.class, () -> parse(json));
        assertTrue(e.getMessage().startsWith(message + " at line: "), e.getMessage());
        return e;
    }

    // Job 1
    @Test
    void reportsEveryEventWithItsPathInDocumentOrder() throws Exception {
        assertEquals(List.of("init",
                "start OBJECT .",
                "start ARRAY ./a",
                "start NUMBER ./a", "number 1.5", "end NUMBER ./a",
                "start BOOLEAN ./a", "boolean true", "end BOOLEAN ./a",
                "start NULL ./a", "null", "end NULL ./a",
                "end ARRAY ./a",
                "start OBJECT ./b",
                "start STRING ./b/c", "string x", "end STRING ./b/c",
                "end OBJECT ./b",
                "end OBJECT .",
                "cleanup"),
                parse("{\"a\": [1.5, true, null], \"b\": {\"c\": \"x\"}}"));
        assertEquals(List.of("init", "start OBJECT .", "end OBJECT .", "cleanup"), parse(" \n "));
    }

    // Job 2
    @Test
    void deliversLongStringsInChunksOfTheBufferSize() throws Exception {
        assertEquals(List.of("init", "start STRING .", "string abc", "string def", "string g", "end STRING .", "cleanup"),
                parse(StreamingJsonParser.getParser().setBufferSize(3), "\"abcdefg\""));
        // A string of a whole number of chunks ends with one empty chunk, as does the empty string.
        assertEquals(List.of("init", "start STRING .", "string abc", "string def", "string ", "end STRING .", "cleanup"),
                parse(StreamingJsonParser.getParser().setBufferSize(3), "\"abcdef\""));
        assertEquals(List.of("init", "start STRING .", "string ", "end STRING .", "cleanup"), parse("\"\""));
    }

    // Job 3
    @Test
    void invalidInputGivesPositionAndRecentInput() {
        JsonParseException e = error("{\"a\" 1}", "Expected ':', got '1'");
        assertEquals("Expected ':', got '1' at line: 1, column: 7", e.getMessage());
        assertEquals(1, e.getLine());
        assertEquals(7, e.getColumn());
        assertEquals("{\"a\" 1...", e.getFragment());

        e = assertThrows(JsonParseException.class,
                () -> parse(StreamingJsonParser.getParser().setDiagnosticsSize(4), "{\"a\" 1}"));
        assertEquals("...a\" 1...", e.getFragment());
    }

    // Job 4
    @Test
    void everyListenerGetsEachEventInTheOrderAdded() throws Exception {
        List<String> events = new ArrayList<>();
        StreamingJsonParser.getParser()
                .addListener(new Recorder("1:", events))
                .addListener(new Recorder("2:", events))
                .parse(new StringReader("[false]"));
        assertEquals(List.of("1:init", "2:init", "1:start ARRAY .", "2:start ARRAY .",
                "1:start BOOLEAN .", "2:start BOOLEAN .", "1:boolean false", "2:boolean false",
                "1:end BOOLEAN .", "2:end BOOLEAN .", "1:end ARRAY .", "2:end ARRAY .",
                "1:cleanup", "2:cleanup"), events);

        events.clear();
        JsonListenerNotifier notifier = new JsonListenerNotifier();
        notifier.addListener(new Recorder("1:", events));
        notifier.addListener(new Recorder("2:", events));
        notifier.customValue("x");
        assertEquals(List.of("1:custom x", "2:custom x"), events);
    }

    // Job 5
    @Test
    void publisherPutsItsResultUnderItsKeyInTheCallersMap() throws Exception {
        Map<String, Object> results = new HashMap<>();
        Recorder recorder = new Recorder("", new ArrayList<>());
        recorder.publishToMap("events", results);
        StreamingJsonParser.getParser().addListener(recorder).parse(new StringReader("[]"));
        assertEquals(Map.of("events", 4), results);
    }

    @Test
    void stringEscapes() throws Exception {
        assertEquals("string \"\\/\b\f\n\r\tAé",
                parse("\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0041\\u00E9\"").get(2));
        error("\"\\x\"", "Unknown escape sequece \\x");
        error("\"\\u00g0\"", "Invalid character in Unicode escape sequence: g");
        error("[\"a\u0001\"]", "Invalid control character in string: ^A");
        error("\"\u001f\"", "Invalid control character in string: ^_");
    }

    @Test
    void literalsAndNumbers() throws Exception {
        error("nul", "Unknown literal value: \"nul\"");
        error("[falsely]", "Literal value is too long");
        error("[1-2]", "Invalid number: 1-2");
        assertEquals(List.of("init", "start NUMBER .", "number -2.5E+3", "end NUMBER .", "cleanup"), parse("-2.5e3"));
    }

    @Test
    void structureErrors() {
        error("{\"a\":1 \"b\":2}", "Unexpected character in object: '\"'");
        error("[1 2]", "Unexpected character in array: '2'");
        error("{\"a\":1,}", "Expected quote to begin string, got '}'");
        error("[1,]", "Unexpected character : ']'");
        error("{} x", "Expected end of JSON document, got x");
        // Nothing remains after the end of input, so the fragment has no trailing "...".
        assertEquals("{\"a\":", error("{\"a\":", "Unexpected end of JSON document").getFragment());
        error("\"abc", "Unexpected end of JSON document");
    }

    @Test
    void propertyNamesUpTo1023Chars() throws Exception {
        String name = "n".repeat(1023);
        assertEquals("start NUMBER ./" + name, parse("{\"" + name + "\":1}").get(2));
        error("{\"" + name + "n\":1}", "Property name too long");
    }

    @Test
    void positionCountsLinesAndColumns() {
        JsonParseException e = error("[\n  1,\n  x]", "Unknown literal value: \"x\"");
        assertEquals(3, e.getLine());
        assertEquals(4, e.getColumn());
    }

    @Test
    void noCleanupAfterAnError() {
        List<String> events = new ArrayList<>();
        StreamingJsonParser parser = StreamingJsonParser.getParser().addListener(new Recorder("", events));
        assertThrows(JsonParseException.class, () -> parser.parse(new StringReader("[1, 2-]")));
        assertEquals(List.of("init", "start ARRAY .", "start NUMBER .", "number 1", "end NUMBER ."), events);
    }

    @Test
    void readerFailureIsWrappedWithoutPosition() {
        IOException failure = new IOException("disk gone");
        Reader broken = new Reader() {
            public int read(char[] buf, int off, int len) throws IOException { throw failure; }
            public void close() {}
        };
        JsonParseException e = assertThrows(JsonParseException.class,
                () -> StreamingJsonParser.getParser().parse(broken));
        assertEquals(-1, e.getLine());
        assertEquals(-1, e.getColumn());
        assertNull(e.getFragment());
        assertEquals(failure, e.getCause());
    }
}
