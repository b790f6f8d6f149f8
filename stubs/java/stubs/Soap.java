// Part of the stand-in for Salesforce (stubs/): the SOAP partner API calls the driver makes.
// Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.StringReader;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Answers partner API calls: reads the envelope, checks the session, runs the call. */
public class Soap {
  static final String NS = "urn:partner.soap.sforce.com";
  private final StandIn standIn;

  Soap(StandIn standIn) {
    this.standIn = standIn;
  }

  void handle(HttpExchange x, String body) throws Exception {
    Document doc = parse(body);
    Element call = firstChild(child(doc.getDocumentElement(), "Body"), null);
    String op = call.getLocalName();
    String version = x.getRequestURI().getPath().split("/")[4];
    try {
      String result;
      if (op.equals("login")) {
        result = login(call, version);
      } else {
        String user = session(doc);
        switch (op) {
          default:
            throw new Fault("sf:INVALID_OPERATION", "INVALID_OPERATION: No operation " + op);
        }
      }
      StandIn.send(x, 200, "text/xml; charset=utf-8", envelope(result));
    } catch (Fault f) {
      StandIn.send(x, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>" + f.code
          + "</faultcode><faultstring>" + escape(f.getMessage()) + "</faultstring></soapenv:Fault>"));
    }
  }

  private String login(Element call, String version) throws Fault {
    String username = text(call, "username");
    String password = text(call, "password");
    Map<String, Object> login = standIn.org.login(username);
    if (login == null || !password.equals(login.get("password") + String.valueOf(login.getOrDefault("securityToken", "")))) {
      throw new Fault("sf:INVALID_LOGIN", "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
    }
    return "<loginResponse><result>" + sessionResult((String) login.get("userId"), version) + "</result></loginResponse>";
  }

  /** Opens a session for the user and gives the fields of a login result. */
  String sessionResult(String userId, String version) {
    String session = standIn.org.organizationId + "!" + UUID.randomUUID().toString().replace("-", "");
    standIn.sessions.put(session, userId);
    return "<metadataServerUrl>" + standIn.getUrl() + "/services/Soap/m/" + version + "/" + standIn.org.organizationId
        + "</metadataServerUrl><passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
        + "<serverUrl>" + standIn.getUrl() + "/services/Soap/u/" + version + "/" + standIn.org.organizationId
        + "</serverUrl><sessionId>" + session + "</sessionId><userId>" + userId + "</userId>";
  }

  /** The user of the call's SessionHeader; a fault when the session is unknown. */
  String session(Document doc) throws Fault {
    Element header = child(doc.getDocumentElement(), "Header");
    Element sh = header == null ? null : firstChild(header, "SessionHeader");
    String id = sh == null ? null : text(sh, "sessionId");
    String user = id == null ? null : standIn.sessions.get(id);
    if (user == null) throw new Fault("sf:INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader");
    return user;
  }

  static String envelope(String body) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns=\"" + NS + "\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  static Element child(Element parent, String name) {
    return firstChild(parent, name);
  }

  static Element firstChild(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
    }
    return null;
  }

  static String text(Element parent, String name) {
    Element e = firstChild(parent, name);
    return e == null ? null : e.getTextContent();
  }

  static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** A SOAP fault with its code and message. */
  static class Fault extends Exception {
    final String code;

    Fault(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
