// Part of the backend stand-in (see Backend): one endpoint of the stand-in server.
package standin.backend;

/**
 * Answers one request. The returned object is written as: JSONObject/JSONArray → JSON, String →
 * text, byte[] → an image (PNG or JPEG by its first bytes), Response → as given, null → empty.
 */
public interface Endpoint {
    Object handle(Request r) throws Exception;
}
