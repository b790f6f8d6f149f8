package PrileZo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

/**
 * Encodes a column's value for ValueEncodingFilter. Level 1 escapes the XML markup characters,
 * level 2 also writes the characters outside ASCII as character references; with encrypt set the
 * result goes on as Base64 of its UTF-8 bytes, hidden from a plain reader. A value the cache holds
 * under the table's name and the value (name[value]) is already encoded and stays as it is.
 */
public class ValueEncoder {
    public static String encode(Hashtable cache, TableInfo table, String value, int level, boolean encrypt) {
        Object done = cache.get(table.getName() + "[" + Strings.escape(value) + "]");
        if (done != null) return (String) done;
        String encoded = level > 0 ? PartnerSoap.escape(value) : value;
        if (level > 1) {
            StringBuilder text = new StringBuilder();
            encoded.codePoints().forEach(c -> text.append(c < 128 ? String.valueOf((char) c) : "&#" + c + ";"));
            encoded = text.toString();
        }
        return encrypt ? Base64.getEncoder().encodeToString(encoded.getBytes(StandardCharsets.UTF_8)) : encoded;
    }
}
