/*
 * Builds a URL-encoded form body from ordered name/value pairs, encoding each name and value as
 * UTF-8 when it is added. set replaces pairs with the same name, while addAll, addLocation and
 * addCoordinates append, so repeated names can coexist. encode joins the pairs with & for both
 * writeTo and byteLength.
 */
package selrilix.android.sparpionierbase.api;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class FormParams {

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static class FormParam {

        String name;
        String value;

        FormParam(String n, String v) {
            this.name = encode(n);
            this.value = encode(v);
        }
    }

    private List<FormParam> params;

    public FormParams() {
        params = new LinkedList<FormParam>();
    }

    public void set(String name, String value) {
        Iterator<FormParam> iter = params.iterator();
        while (iter.hasNext()) {
            FormParam param = iter.next();
            // Stored names are already encoded, so a raw name matches only when URL encoding
            // leaves it unchanged, as with plain letters.
            if (param.name.equals(name)) {
                iter.remove();
            }
        }

        params.add(new FormParam(name, value));
    }

    public void addAll(String name, Collection<String> values) {
        // addAll("tags", [x, y]) sends tags[]=x&tags[]=y, with the brackets percent-encoded by
        // FormParam.
        if (!name.endsWith("[]")) name += "[]";

        for (String tag : values) {
            params.add(new FormParam(name, tag));
        }
    }

    public void addLocation(GeoPlace loc) {
        params.add(new FormParam("latitude", loc.getLatitude().toString()));
        params.add(new FormParam("longitude", loc.getLongitude().toString()));
    }

    public void addCoordinates(double lat, double lon) {
        addLocation(new GeoPlace(lat, lon));
    }

    public void writeTo(BufferedWriter writer) throws IOException {
        writer.write(encode());
    }

    /**
     * URL-encoded text is ASCII, so the byte count equals the character count; ServerRequestTask
     * uses it for fixed-length streaming.
     */
    public int byteLength() {
        return encode().getBytes(AppUtils.UTF8_CHARSET).length;
    }

    private String encode() {
        // Capacity estimate: one '=' per pair plus n-1 '&' separators, e.g. "a=1&bb=22" gives 3 +
        // 1+1+2+2 = 9; with no pairs it is -1, which Math.max clamps to 0.
        int length = params.size() * 2 - 1;
        for (FormParam p : params) {
            length += p.name.length() + p.value.length();
        }

        StringBuilder sb = new StringBuilder(Math.max(length, 0));

        String sep = "";

        for (FormParam p : params) {
            sb.append(sep).append(p.name).append('=').append(p.value);
            sep = "&";
        }

        return sb.toString();
    }
}
