package PrileZo;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * The driver's string helpers: emptiness checks, parsing with defaults, encoding.
 */
public class NumberParser {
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
    return base64UrlEncodeBytes(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  public static String base64UrlEncodeBytes(byte[] value) {
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  public static boolean contains(String[] values, String value) {
    return java.util.Arrays.asList(values).contains(value);
  }
}
