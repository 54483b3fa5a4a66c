// Part of the backend stand-in (see Backend): a reply that is not a plain 200 JSON, text or image.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Response {
    public final int status;
    public final String type;
    public final byte[] bytes;
    /** Headers besides Content-Type. */
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Response(int status, String type, byte[] bytes) {
        this.status = status;
        this.type = type;
        this.bytes = bytes;
    }

    static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
