package PrileZo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The driver's string helpers: emptiness checks, parsing with defaults, encoding.
 */
public class NumberParser {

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
}
