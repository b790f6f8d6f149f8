package PrileZo;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's string helpers: emptiness checks, parsing with defaults, encoding, names and
 * messages. Other class names (Utils, StringUtil, ...) extend this class and give them under
 * second names. An instance is the number formatter of a query session.
 */
public class Strings {
    public static final String NEW_LINE = "\n";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (isNullOrEmpty(value)) return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")) return true;
        if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")) return false;
        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return isNullOrEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The text of a value: numbers without a trailing ".0". */
    public static String format(Object value) {
        return ColumnBinding.text(value);
    }

    public static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        return value != null && value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** The parts between the separators, trimmed. */
    public static String[] split(String value, String separator) {
        String[] parts = value.split(Pattern.quote(separator));
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    public static String concat(String... parts) {
        return String.join("", parts);
    }

    /** The message of an error, or its class name when it has none. */
    public static String getMessage(Throwable error) {
        return KeyStoreException.describe(error);
    }

    public static String readFile(String fileName, String encoding) throws CoreException {
        try {
            return new String(Files.readAllBytes(Paths.get(fileName)), Charset.forName(encoding));
        } catch (Exception e) {
            throw new CoreException("File", "Could not read " + fileName + ": " + getMessage(e));
        }
    }

    public static String getExceptionMessage(Exception error) {
        return getMessage(error);
    }

    public static java.util.Date now() {
        return new java.util.Date();
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return isNullOrEmpty(value) ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** JSON string escaping; quoted also puts the quotes around it. */
    public static String escape(String value, boolean quoted) {
        String escaped = JsonEscaper.escape(value);
        return quoted ? "\"" + escaped + "\"" : escaped;
    }

    /** Base64url without padding of the text's UTF-8 bytes. */
    public static String base64UrlEncode(String value) {
        return base64UrlEncodeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64UrlEncodeBytes(byte[] value) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public static boolean contains(String[] values, String value) {
        return java.util.Arrays.asList(values).contains(value);
    }

    /** True for null and text of white space only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** True when the names are the same, case aside. */
    public static boolean isSameType(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        return parseBoolean(value, defaultValue);
    }

    public static int toInt(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    /** Salesforce names compare without regard to case; null equals only null. */
    public static boolean equalsValue(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** True when the value ends with the name (ignoring case unless caseSensitive). */
    public static boolean matchesName(String value, String name, boolean caseSensitive) {
        if (value == null || name == null) return false;
        return caseSensitive ? value.endsWith(name) : value.toLowerCase().endsWith(name.toLowerCase());
    }

    public static boolean contains(String value, String part, boolean ignoreCase) {
        if (value == null || part == null) return false;
        return ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part);
    }

    public static boolean containsValue(String[] values, String value, boolean ignoreCase) {
        for (String v : values) {
            if (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value)) return true;
        }
        return false;
    }

    /** The two names joined by a dot, or the one that is not empty. */
    public static String concatPath(String first, String second) {
        if (isNullOrEmpty(first)) return second;
        return isNullOrEmpty(second) ? first : first + "." + second;
    }

    public static String firstNonEmpty(String first, String second) {
        return isNullOrEmpty(first) ? second : first;
    }

    public static String replace(String value, String from, String to) {
        return value == null ? null : value.replace(from, to);
    }

    /** The name as the keys of a record hold it: lower case. */
    public static String normalizeName(String name) {
        return name == null ? null : name.toLowerCase();
    }

    /** The parts between the separators, trimmed when trim is set. */
    public static String[] split(String value, boolean trim, char separator) {
        return split(value, trim, String.valueOf(separator));
    }

    /** The pattern with {0}, {1}, ... replaced by the arguments. */
    public static String format(String pattern, String... args) {
        for (int i = 0; i < args.length; i++) pattern = pattern.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        return pattern;
    }

    /** The name made fit to be an XML element name. */
    public static String toElementName(String name) {
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /** A number in plain form, without exponent or trailing zeros. */
    public static String formatDouble(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String of(Throwable e) {
        return getMessage(e);
    }

    public static String errorText(Throwable e) {
        return getMessage(e);
    }

    public static String describeException(Throwable e) {
        return getMessage(e);
    }

    public static <K> Enumeration<K> keys(Map<K, ?> map) {
        return Collections.enumeration(map.keySet());
    }

    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String combinePath(String directory, String name) {
        return new File(directory, name).getPath();
    }

    public static String uniqueId() {
        return UUID.randomUUID().toString();
    }

    public static void createDirectory(String directory) {
        new File(directory).mkdirs();
    }

    /** The pattern with {0} replaced by the argument. */
    public static String formatOne(String pattern, String arg) {
        return format(pattern, new String[] { arg });
    }

    public static long toLong(String value, long defaultValue) {
        return parseLong(value, defaultValue);
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return isNullOrEmpty(value) ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String errorMessage(Throwable e) {
        return getMessage(e);
    }

    public static String encodeUrl(String value) {
        return urlEncode(value);
    }

    /** The parts between the separators, trimmed when trim is set. */
    public static String[] split(String value, boolean trim, String separator) {
        String[] parts = value.split(Pattern.quote(separator), -1);
        for (int i = 0; trim && i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    /** Waits on the object up to the milliseconds, or until it is signalled. */
    public static void waitOn(Object lock, long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void deleteFile(String fileName) {
        new File(fileName).delete();
    }

    /** The format numbers are written in as text: plain, with a dot. */
    public Object getTextFormat() {
        return Locale.ROOT;
    }

    /** Parses text as a value of the java.sql type (8, DOUBLE: a Double; 4, INTEGER: an Integer). */
    public Object parse(String text, int sqlType, int scale) throws QueryException {
        try {
            if (sqlType == java.sql.Types.INTEGER) return Integer.valueOf(text.trim());
            if (sqlType == java.sql.Types.BIGINT) return Long.valueOf(text.trim());
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new QueryException("", "Not a number: " + text);
        }
    }

    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static String escape(String value) {
        return escape(value, false);
    }

    /** The value with each of the characters preceded by the escape character. */
    public static String escape(String value, char[] characters, char escape) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (new String(characters).indexOf(c) >= 0) escaped.append(escape);
            escaped.append(c);
        }
        return escaped.toString();
    }

    public static String describe(Throwable e) {
        return getMessage(e);
    }

    private static final Pattern COLUMN_NAME = Pattern.compile("(?:([A-Za-z_][\\w.-]*):)?([A-Za-z_][\\w.-]*)");

    /** The column a script field's name stands for ([namespace:]name); null when the key is no such name. */
    public static ColumnInfo findColumn(String key) {
        Matcher m = COLUMN_NAME.matcher(key == null ? "" : key);
        if (!m.matches()) return null;
        ColumnInfo column = new ColumnInfo(m.group(2), null);
        column.namespace = m.group(1);
        return column;
    }

    /** The name scripts know a function by: its class name without "Function", in lower case. */
    public static String getName(Object function) {
        return function.getClass().getSimpleName().replaceFirst("Function$", "").toLowerCase();
    }

    /** Reads a date in the zone setting (DateTime.create), in the format when one is given. */
    public static DateTime parseDate(String text, DateTime setting, String format) throws QueryException {
        return setting.parseIn(text, format);
    }

    /** The date in its setting's format. */
    public static String formatDate(DateTime date) {
        return date.toString();
    }

    public static String toBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static <K> java.util.List<K> keysOf(Map<K, ?> map) {
        return new java.util.ArrayList<K>(map.keySet());
    }

    public static java.util.List<String> toList(String[] values) {
        return java.util.Arrays.asList(values);
    }

    /** True when the texts are equal without regard to case (both null too). */
    public static boolean isEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** The name in its Unicode composed form, without surrounding blanks. */
    public static String normalize(String name) {
        return name == null ? null : java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC).trim();
    }

    /** The text with its HTML character references (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;#39;) decoded, when html is set. */
    public static String unescape(String text, boolean html) {
        if (text == null || !html) return text;
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
