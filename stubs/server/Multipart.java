// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// A small multipart/form-data parser: splits a body into parts, keeping each part's bytes as sent.

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Multipart {

    public static class Part {
        /**
         * A part sent without a Content-Type header keeps an empty contentType here, whereas RFC
         * 7578 treats such a part as text/plain.
         */
        public String name = "", filename, contentType = "";
        public byte[] data;
    }

    /** The boundary named in a Content-Type header, or null when it is not multipart/form-data. */
    public static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        for (String s : contentType.split(";")) {
            s = s.trim();
            if (s.toLowerCase().startsWith("boundary=")) {
                String b = s.substring(9);
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return null;
    }

    public static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(body, blank, start);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            Part p = new Part();
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = param(line, "name");
                    p.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            p.data = new byte[end - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, p.data, 0, p.data.length);
            parts.add(p);
            pos = end + 2; // the "--boundary" after the CRLF
        }
        return parts;
    }

    /** Value of name="..." in a Content-Disposition line (null when absent). */
    static String param(String line, String key) {
        // Splitting on every ";" ignores quoting, so a quoted filename containing ";" is cut
        // short, and keys match case-sensitively; RFC 2183 allows ";" inside quotes and treats
        // parameter names case-insensitively.
        for (String s : line.split(";")) {
            s = s.trim();
            if (s.startsWith(key + "=")) {
                String v = s.substring(key.length() + 1);
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
