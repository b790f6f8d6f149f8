// Part of the stand-in for Salesforce (stubs/): reads and writes the JSON of the org file and the
// REST answers through Gson. Not part of the driver.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/** Parses JSON into Map, List, String, Long, Double, Boolean and null, and writes them back. */
public final class Json {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    public static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }
}
