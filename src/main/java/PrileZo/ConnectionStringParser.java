/*
 * Scans the string left to right. At each position it finds the next '=' and ';', takes the name
 * up to '=', then reads either a quoted value up to its closing quote or a plain value up to the
 * next ';'. Names are case-sensitive keys, so a later duplicate of the same name replaces the
 * earlier value.
 */
package PrileZo;

import java.util.Hashtable;

/**
 * Splits a connection string of the form <code>Name=Value;Name2=Value2</code> into its parts.
 * A value may be quoted with ' or " to hold a ';'; a quote inside it is doubled.
 */
public class ConnectionStringParser
{
    /**
     * Returns the properties of the connection string, names and values trimmed, in their case.
     */
    public static Hashtable parse(String connectionString)
            throws Exception
    {
        Hashtable parts = new Hashtable();
        if (connectionString == null) {
            return parts;
        }
        int i = 0, n = connectionString.length();
        while (i < n) {
            int eq = connectionString.indexOf('=', i);
            int semi = connectionString.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                // A part without '=' carries no property.
                if (semi < 0 ? connectionString.substring(i).trim().length() > 0
                        : connectionString.substring(i, semi).trim().length() > 0) {
                    // Only a blank part, as between ';;' or after a trailing ';', is skipped; text
                    // such as 'abc;' fails here.
                    throw new Exception("Invalid connection string near '" + connectionString.substring(i) + "'.");
                }
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            String name = connectionString.substring(i, eq).trim();
            // Spaces after '=' are skipped, so a quote after 'Name= ' still opens a quoted value.
            int j = eq + 1;
            while (j < n && connectionString.charAt(j) == ' ') j++;
            StringBuilder value = new StringBuilder();
            if (j < n && (connectionString.charAt(j) == '"' || connectionString.charAt(j) == '\'')) {
                char quote = connectionString.charAt(j++);
                while (true) {
                    if (j >= n) {
                        throw new Exception("Unterminated quote in the value of " + name + ".");
                    }
                    char c = connectionString.charAt(j++);
                    if (c == quote) {
                        // A doubled quote is one literal quote, and a single one closes the value:
                        // 'it''s' yields it's.
                        if (j < n && connectionString.charAt(j) == quote) {
                            value.append(quote);
                            j++;
                            continue;
                        }
                        break;
                    }
                    value.append(c);
                }
                // Text after the closing quote up to the next ';' is ignored, so Name='a' b; gives
                // a, and the quoted value keeps its inner spaces.
                semi = connectionString.indexOf(';', j);
                i = semi < 0 ? n : semi + 1;
                parts.put(name, value.toString());
            } else {
                semi = connectionString.indexOf(';', j);
                // A plain value is trimmed and runs to the next ';' or the end of the string.
                parts.put(name, (semi < 0 ? connectionString.substring(j) : connectionString.substring(j, semi)).trim());
                i = semi < 0 ? n : semi + 1;
            }
        }
        return parts;
    }
}
