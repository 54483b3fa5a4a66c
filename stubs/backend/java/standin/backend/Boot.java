// Part of the backend stand-in (see Backend): the app's start-up call, get_decoder_range (the
// parameters and the supported areas), and the pin and icon images the parameters point to.
package standin.backend;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

final class Boot {
    private Boot() {
    }

    static void register() {
        Backend.register("get_decoder_range", Boot::decoderRange);
        Backend.register("/images", Boot::image);
    }

    /** Body {"range":[from,to]}: the parameter groups whose id is in the range, and every area. */
    static Object decoderRange(Request r) throws Exception {
        JSONArray range = r.json().optJSONArray("range");
        long from = range == null ? Long.MIN_VALUE : range.getLong(0);
        long to = range == null ? Long.MAX_VALUE : range.getLong(1);
        JSONObject decoder = new JSONObject();
        for (JSONObject group : Backend.store().parameters) {
            long id = group.getLong("id");
            if (id >= from && id <= to) {
                decoder.put(group.getString("group"), group.getJSONObject("fields"));
            }
        }
        return new JSONObject().put("decoder", decoder).put("supported_areas", new JSONArray(Backend.store().areas));
    }

    /** /images/NAME: the file stubs/backend/images/NAME. */
    static Object image(Request r) throws Exception {
        File f = Backend.dataFile("images/" + r.path().substring(r.path().lastIndexOf('/') + 1));
        return f.isFile() ? Files.readAllBytes(f.toPath()) : Response.text(404, "no image");
    }
}
