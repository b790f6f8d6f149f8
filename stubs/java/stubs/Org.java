// Part of the stand-in for Salesforce (stubs/): the org it serves, read from a JSON file
// (stubs/org.json by default) and kept in memory. Not part of the driver.
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The org: logins, objects with their describe attributes, fields and records. */
@SuppressWarnings("unchecked")
public class Org {
  public final String organizationId;
  /** Each login: username, password, securityToken, userId, and optionally certificate. */
  public final List<Map<String, Object>> logins;
  /** Objects by API name, each with "fields" (describe field maps) and "records". */
  public final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
  private long nextId = 1000;

  public Org(Path file) throws Exception {
    Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    organizationId = (String) root.get("organizationId");
    logins = (List<Map<String, Object>>) root.get("logins");
    for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("objects")).entrySet()) {
      Map<String, Object> object = (Map<String, Object>) e.getValue();
      object.put("name", e.getKey());
      object.putIfAbsent("records", new ArrayList<>());
      objects.put(e.getKey(), object);
    }
  }

  public Map<String, Object> login(String username) {
    for (Map<String, Object> l : logins) {
      if (((String) l.get("username")).equalsIgnoreCase(username)) return l;
    }
    return null;
  }

  /** The object by name, ignoring case; null when there is none. */
  public Map<String, Object> object(String name) {
    for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
      if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
    }
    return null;
  }

  public static List<Map<String, Object>> fields(Map<String, Object> object) {
    return (List<Map<String, Object>>) object.get("fields");
  }

  public static List<Map<String, Object>> records(Map<String, Object> object) {
    return (List<Map<String, Object>>) object.get("records");
  }

  /** The field by name, ignoring case; null when there is none. */
  public static Map<String, Object> field(Map<String, Object> object, String name) {
    for (Map<String, Object> f : fields(object)) {
      if (((String) f.get("name")).equalsIgnoreCase(name)) return f;
    }
    return null;
  }

  /** The record with this id in any object, with the object's name under "attributes.type". */
  public Map<String, Object> record(String id) {
    for (Map<String, Object> object : objects.values()) {
      for (Map<String, Object> r : records(object)) {
        if (id != null && id.equals(r.get("Id"))) return r;
      }
    }
    return null;
  }

  /** The object that holds the record with this id. */
  public Map<String, Object> objectOf(String id) {
    for (Map<String, Object> object : objects.values()) {
      for (Map<String, Object> r : records(object)) {
        if (id != null && id.equals(r.get("Id"))) return object;
      }
    }
    return null;
  }

  /** A new 18-character id with the object's key prefix. */
  public synchronized String newId(Map<String, Object> object) {
    String prefix = (String) object.getOrDefault("keyPrefix", "a00");
    String n = Long.toString(nextId++);
    return prefix + "000000000000".substring(n.length()) + n + "AAA";
  }
}
