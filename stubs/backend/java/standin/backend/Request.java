// Part of the backend stand-in (see Backend): one request as the endpoints see it.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Request {
    private final String method;
    private final String host;
    private final String path;
    private final String type;
    private final String body;
    private final byte[] bytes;
    private final Map<String, String> query = new LinkedHashMap<String, String>();
    private JSONObject json;

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = ex.getRequestURI().getRawPath();
        type = ex.getRequestHeaders().getFirst("Content-Type");
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String name = decode(i < 0 ? pair : pair.substring(0, i));
                if (!query.containsKey(name)) {
                    query.put(name, i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        bytes = out.toByteArray();
        body = new String(bytes, StandardCharsets.UTF_8);
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    public String method() { return method; }

    /** The Host header without its port, lower-cased. */
    public String host() { return host; }

    /** The path as requested, e.g. "/data_models/login/". */
    public String path() { return path; }

    /** A query parameter, URL-decoded once; null when absent. */
    public String query(String name) { return query.get(name); }

    /** The Content-Type header; null when absent. */
    public String type() { return type; }

    public String body() { return body; }

    /** The body as it came (an upload's bytes). */
    public byte[] bytes() { return bytes; }

    /** The body as a JSON object; empty when there is none or it is not one. */
    public JSONObject json() {
        if (json == null) {
            try {
                json = new JSONObject(body);
            } catch (Exception e) {
                json = new JSONObject();
            }
        }
        return json;
    }

    /** A query parameter, else a key of the JSON body as text; null when neither has it. */
    public String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        return json().isNull(name) ? null : String.valueOf(json().opt(name));
    }
}
