/*
 * Streams the JSON file named by the first argument through the parser and prints one line for
 * each event, including each string chunk. It also counts every value, containers included, and
 * publishes the total at cleanup. On a parse error, it prints the message and the nearby input,
 * then exits with status 1.
 */
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonParseException;
import com.torneno.streamingjson.JsonType;
import com.torneno.streamingjson.StreamingJsonParser;

import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Prints one line per event of the JSON file named by the first argument, then the number of
 * values seen, which the listener publishes into the map handed to it.
 */
public class PrintEvents extends AbstractPublisher implements JsonListener {

    private int values;

    public void init() {
        // Reset per parse so a reused listener doesn't add to an earlier total.
        values = 0;
    }

    public void startValue(String[] path, JsonType type) {
        // Containers count too, so "[1,2]" gives 3.
        values++;
        System.out.println("start " + type + " " + Arrays.toString(path));
    }

    public void endValue(String[] path, JsonType type) {
        System.out.println("end " + type + " " + Arrays.toString(path));
    }

    public void stringPartialValue(char[] chars, int len) {
        System.out.println("string chunk: " + new String(chars, 0, len));
    }

    public void numberValue(BigDecimal value) {
        System.out.println("number: " + value);
    }

    public void booleanValue(boolean value) {
        System.out.println("boolean: " + value);
    }

    public void nullValue() {
        System.out.println("null");
    }

    public void cleanup() {
        // Not reached after a parse error, so the map then stays empty.
        publishResults(values);
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> results = new HashMap<>();
        PrintEvents printer = new PrintEvents();
        // Must be registered before parsing, since cleanup publishes under this key.
        printer.publishToMap("values", results);
        try (FileReader reader = new FileReader(args[0])) {
            StreamingJsonParser.getParser().addListener(printer).parse(reader);
        } catch (JsonParseException e) {
            System.err.println(e.getMessage());
            System.err.println("near: " + e.getFragment());
            System.exit(1);
        }
        System.out.println(results);
    }
}
