/*
 * Small text helpers for reading book files: they join strings, test for the four whitespace
 * characters, decode UTF-8 bytes, undo percent-escapes in hrefs, resolve "." and ".." in ZIP paths
 * and read one attribute from a tag. Every method is static, keeps no state and works only on its
 * arguments.
 */
import java.util.Vector;

/* =====================================================================
 *  Util: CLDC 1.1 üzerinde metin yardımcıları (StringBuilder yok,
 *  dizgiler StringBuffer ile birleştirilir).
 * ===================================================================== */
final class Util {

    static String cat(String a, String b) {
        return new StringBuffer(a).append(b).toString();
    }

    static String cat(String a, String b, String c) {
        return new StringBuffer(a).append(b).append(c).toString();
    }

    static String cat(String a, String b, String c, String d) {
        return new StringBuffer(a).append(b).append(c).append(d).toString();
    }

    static boolean isWs(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    static String utf8(byte[] b) throws Exception {
        return new String(b, "UTF-8");
    }

    // "%XX" dizilerini çöz; art arda gelen baytlar UTF-8 olarak okunur.
    static String urlDecode(String s) {
        StringBuffer sb = new StringBuffer();
        // Each escape takes three characters, so s.length()/3 + 1 bytes always hold the longest
        // run.
        byte[] run = new byte[s.length() / 3 + 1];
        int i = 0, n = s.length();
        while (i < n) {
            int k = 0;
            while (i + 2 < n && s.charAt(i) == '%' && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                run[k++] = (byte) (Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            }
            if (k > 0) {
                try {
                    // A whole run is decoded at once so that multi-byte characters survive:
                    // "%C3%A7" gives one "ç". If decoding throws, each byte becomes the char with
                    // the same value.
                    sb.append(new String(run, 0, k, "UTF-8"));
                } catch (Exception e) {
                    for (int j = 0; j < k; j++) sb.append((char) (run[j] & 0xff));
                }
                continue;
            }
            // A '%' that is not followed by two hex digits is copied as it stands.
            sb.append(s.charAt(i++));
        }
        return sb.toString();
    }

    // ZIP yolundaki "." ve ".." parçalarını çöz: "a/b/../c" -> "a/c".
    static String normalize(String path) {
        // Empty segments are kept, so "a//b" stays as it is, and a ".." with nothing before it is
        // dropped: "../x" becomes "x".
        Vector parts = new Vector();
        int p = 0, n = path.length();
        // Using p <= n lets a trailing '/' still add its final empty segment, so "a/" stays "a/"
        // and an empty path gives "".
        while (p <= n) {
            int q = path.indexOf('/', p);
            if (q < 0) q = n;
            String seg = path.substring(p, q);
            if (seg.equals("..")) {
                if (parts.size() > 0) parts.removeElementAt(parts.size() - 1);
            } else if (!seg.equals(".")) {
                parts.addElement(seg);
            }
            p = q + 1;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(parts.elementAt(i));
        }
        return sb.toString();
    }

    // Tek bir etiketteki özniteliğin değeri ('"' ya da '\'' ile); yoksa null.
    static String attr(String tag, String name) {
        int i = 0, n = tag.length();
        if (i < n && tag.charAt(i) == '<') i++;
        while (i < n && !isWs(tag.charAt(i)) && tag.charAt(i) != '>') i++; // etiket adı
        // Scans the attributes from left to right and returns the first one with the wanted name:
        // attr("<item id=\"c1\" href='a.xhtml'/>", "href") skips id and returns a.xhtml. The value
        // is returned raw, and entities in it are not decoded.
        while (i < n) {
            while (i < n && (isWs(tag.charAt(i)) || tag.charAt(i) == '/')) i++;
            int s = i;
            while (i < n && !isWs(tag.charAt(i)) && "=/>".indexOf(tag.charAt(i)) < 0) i++;
            // A character that cannot start a name, such as '>' or a stray '=', ends the search
            // with null.
            if (i == s) return null;
            String nm = tag.substring(s, i);
            while (i < n && isWs(tag.charAt(i))) i++;
            if (i >= n || tag.charAt(i) != '=') continue; // değersiz öznitelik
            i++;
            while (i < n && isWs(tag.charAt(i))) i++;
            if (i >= n) return null;
            char q = tag.charAt(i);
            if (q != '"' && q != '\'') return null;
            int e = tag.indexOf(q, i + 1);
            if (e < 0) return null;
            if (nm.equals(name)) return tag.substring(i + 1, e);
            i = e + 1;
        }
        return null;
    }
}
