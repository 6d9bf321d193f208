/*
 * Parses an EPUB held fully in memory. readDirectory indexes the ZIP central directory into
 * entries, and read extracts one entry by its local header, either stored or deflated through
 * Inflate. readPackage then follows container.xml to the OPF and fills title, author, manifest and
 * chapters in spine order. open runs these steps in that order, and chapterTitles and chapterText
 * later read from the same data and entries. htmlToText turns XHTML into plain text, with newlines
 * for block breaks.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// EPUB okuyucu: ZIP merkez dizini + deflate (Inflate) → metin ve bölüm listesi.
final class Epub {
    private byte[] data;
    /**
     * Each array holds the ZIP method (0 stored, 8 deflate), the compressed size, the uncompressed
     * size and the offset of the local file header.
     */
    private Hashtable entries = new Hashtable(); // path -> int [method, comp, size, localOff]
    /**
     * Either empty or ending in '/', so a manifest href can be appended directly.
     */
    private String dir = "";                     // opf yolunun dizini
    private Hashtable manifest = new Hashtable(); // id -> [href, mediatype, properties]
    String title = "";
    String author = "";
    Vector chapters = new Vector();              // spine sırasındaki bölüm yolları

    /**
     * Reads little-endian bytes, as ZIP stores them; for example the bytes 0x34, 0x12 give 0x1234.
     */
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    static Epub open(byte[] bytes) throws Exception {
        Epub e = new Epub();
        e.data = bytes;
        e.readDirectory();
        e.readPackage();
        return e;
    }

    private void readDirectory() throws Exception {
        int eocd = -1;
        // The end record is 22 bytes followed by a comment of at most 65535 bytes, so scanning
        // back about 66000 bytes from the end covers every legal position. Input shorter than 22
        // bytes skips the loop and is rejected below.
        int from = Math.max(0, data.length - 66000);
        for (int i = data.length - 22; i >= from; i--) {
            if (u32(data, i) == 0x06054b50) { eocd = i; break; }
        }
        if (eocd < 0) throw new Exception("Geçerli bir EPUB değil");
        // The end record holds the total entry count at offset 10 and the central directory offset
        // at offset 16.
        int count = u16(data, eocd + 10);
        int o = u32(data, eocd + 16);
        // Each central header is 46 fixed bytes followed by a name, an extra field and a comment
        // of variable length. The guards stop the loop on a truncated directory instead of reading
        // past the array.
        for (int i = 0; i < count && o >= 0 && o + 46 <= data.length; i++) {
            // A wrong signature ends the scan early, and any entries already read are kept.
            if (u32(data, o) != 0x02014b50) break;
            int method = u16(data, o + 10);
            int comp = u32(data, o + 20);
            int size = u32(data, o + 24);
            int nl = u16(data, o + 28);
            int el = u16(data, o + 30);
            int cl = u16(data, o + 32);
            int local = u32(data, o + 42);
            // A duplicate name replaces the earlier entry.
            String nm = new String(data, o + 46, nl, "UTF-8");
            entries.put(nm, new int[] { method, comp, size, local });
            o += 46 + nl + el + cl;
        }
        if (entries.isEmpty()) throw new Exception("EPUB boş veya bozuk");
    }

    byte[] read(String path) throws Exception {
        int[] e = (int[]) entries.get(path);
        if (e == null) throw new Exception(Util.cat("Dosya yok: ", path));
        int local = e[3];
        if (local < 0 || local > data.length - 30) throw new Exception("EPUB boş veya bozuk");
        // The local header's name and extra lengths at offsets 26 and 28 can differ from the
        // central ones, so the data offset is computed from them. For example, local 100, name 20
        // and extra 4 give start 154.
        int start = local + 30 + u16(data, local + 26) + u16(data, local + 28);
        // Sizes with the high bit set come out negative from u32 and are rejected. The compressed
        // bytes must also fit inside the array.
        if (e[1] < 0 || e[2] < 0 || start > data.length - e[1]) throw new Exception("EPUB boş veya bozuk");
        if (e[0] == 0) { // stored
            if (e[2] > data.length - start) throw new Exception("EPUB boş veya bozuk");
            byte[] out = new byte[e[2]];
            System.arraycopy(data, start, out, 0, e[2]);
            return out;
        }
        if (e[0] == 8) {
            // deflate en fazla ~1032:1 oranında açılabilir
            if (e[2] > e[1] * 1032L) throw new Exception("EPUB boş veya bozuk");
            return Inflate.inflate(data, start, e[1], e[2]);
        }
        throw new Exception("Desteklenmeyen sıkıştırma");
    }

    // --- OPF / spine ---
    private static String tagText(String xml, String tag) {
        int s = xml.indexOf(Util.cat("<", tag));
        if (s < 0) return "";
        int gt = xml.indexOf('>', s);
        int e = xml.indexOf(Util.cat("</", tag, ">"), gt);
        if (gt < 0 || e <= gt) return "";
        return clean(xml.substring(gt + 1, e), 80);
    }

    private void readPackage() throws Exception {
        String container = Util.utf8(read("META-INF/container.xml"));
        int rf = container.indexOf("<rootfile ");
        if (rf < 0) throw new Exception("container.xml okunamadı");
        // Only the first rootfile tag is used. Its full-path attribute is URL-decoded before the
        // lookup.
        String full = Util.attr(container.substring(rf, container.indexOf('>', rf) + 1), "full-path");
        if (full == null) throw new Exception("OPF yolu yok");
        String opfPath = Util.urlDecode(full);
        String opf = Util.utf8(read(opfPath));
        int sl = opfPath.lastIndexOf('/');
        // For example, "OEBPS/content.opf" gives "OEBPS/", and "content.opf" gives "".
        dir = sl < 0 ? "" : opfPath.substring(0, sl + 1);

        title = tagText(opf, "dc:title");
        author = tagText(opf, "dc:creator");

        // manifest öğeleri: id -> [href, mediatype, properties]
        for (int p = 0;;) {
            int i = opf.indexOf("<item ", p);
            if (i < 0) break;
            int gt = opf.indexOf('>', i);
            if (gt < 0) break;
            String tag = opf.substring(i, gt + 1);
            String id = Util.attr(tag, "id");
            String href = Util.attr(tag, "href");
            String mt = Util.attr(tag, "media-type");
            String pr = Util.attr(tag, "properties");
            if (id != null && href != null)
                manifest.put(id, new String[] { href, mt == null ? "" : mt, pr == null ? "" : pr });
            p = gt + 1;
        }
        // spine sırası
        for (int p = 0;;) {
            int i = opf.indexOf("<itemref ", p);
            if (i < 0) break;
            int gt = opf.indexOf('>', i);
            if (gt < 0) break;
            String idref = Util.attr(opf.substring(i, gt + 1), "idref");
            p = gt + 1;
            if (idref == null) continue;
            String[] it = (String[]) manifest.get(idref);
            if (it == null) continue;
            String mt = it[1].toLowerCase();
            String href = it[0].toLowerCase();
            boolean isHtml = mt.indexOf("html") >= 0 || (mt.length() == 0
                    && (href.endsWith(".htm") || href.endsWith(".html") || href.endsWith(".xhtml")));
            if (isHtml) chapters.addElement(resolve(dir, it[0]));
        }
        if (chapters.size() == 0) throw new Exception("Bölüm bulunamadı");
    }

    /**
     * Drops the #fragment, decodes the href and joins it to the base directory before normalizing.
     * For example, "Text/ch1.xhtml#p3" with "OEBPS/" becomes "OEBPS/Text/ch1.xhtml". Chapter paths
     * and title keys both come from here, so they compare equal.
     */
    private static String resolve(String baseDir, String href) {
        int h = href.indexOf('#');
        if (h >= 0) href = href.substring(0, h);
        href = Util.urlDecode(href);
        return Util.normalize(Util.cat(baseDir, href));
    }

    private static String dirOf(String path) {
        int s = path.lastIndexOf('/');
        return s < 0 ? "" : path.substring(0, s + 1);
    }

    // HTML parçasını tek satırlık düz metne çevir ve en fazla max karaktere kısalt.
    private static String clean(String s, int max) {
        String t = htmlToText(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            sb.append(c == '\n' ? ' ' : c);
        }
        t = sb.toString().trim();
        if (t.length() > max) t = Util.cat(t.substring(0, max - 3), "...");
        return t;
    }

    // --- Bölüm başlıkları: önce NCX (toc.ncx), yoksa nav belgesi (epub3), yoksa "Bölüm N". ---
    String[] chapterTitles() {
        Hashtable named = new Hashtable(); // normalize edilmiş yol -> başlık
        try {
            String ncxHref = null, navHref = null;
            for (Enumeration en = manifest.elements(); en.hasMoreElements();) {
                String[] it = (String[]) en.nextElement();
                if (it[1].indexOf("ncx") >= 0) ncxHref = it[0];
                if (it[2].indexOf("nav") >= 0) navHref = it[0];
            }
            if (ncxHref != null) parseNcx(resolve(dir, ncxHref), named);
            if (named.isEmpty() && navHref != null) parseNav(resolve(dir, navHref), named);
        } catch (Throwable t) { } // başlıklar olmasa da okuma çalışsın
        String[] out = new String[chapters.size()];
        for (int i = 0; i < out.length; i++) {
            String t = (String) named.get(chapters.elementAt(i));
            out[i] = t != null ? t : Util.cat("Bölüm ", String.valueOf(i + 1));
        }
        return out;
    }

    // Dosya başına ilk navPoint başlığını tut.
    private void parseNcx(String path, Hashtable named) throws Exception {
        String x = Util.utf8(read(path));
        String base = dirOf(path);
        int p = 0;
        for (;;) {
            int np = x.indexOf("<navPoint", p);
            if (np < 0) break;
            p = np + 9;
            int tS = x.indexOf("<text", np);
            if (tS < 0) break;
            int tE0 = x.indexOf('>', tS);
            int tE1 = x.indexOf("</text>", tE0);
            int cS = x.indexOf("<content", tE1);
            if (tE0 < 0 || tE1 < 0 || cS < 0) break;
            String src = Util.attr(x.substring(cS, x.indexOf('>', cS) + 1), "src");
            String label = clean(x.substring(tE0 + 1, tE1), 60);
            if (src != null && label.length() > 0) {
                String key = resolve(base, src);
                if (!named.containsKey(key)) named.put(key, label);
            }
        }
    }

    /**
     * Treats every <a> element in the nav document as an entry. The label is flattened by clean,
     * so nested markup inside the link is dropped.
     */
    private void parseNav(String path, Hashtable named) throws Exception {
        String x = Util.utf8(read(path));
        String base = dirOf(path);
        for (int p = 0;;) {
            int a = x.indexOf("<a ", p);
            if (a < 0) break;
            int gt = x.indexOf('>', a);
            int e = x.indexOf("</a>", gt);
            if (gt < 0 || e < 0) break;
            p = e + 4;
            String href = Util.attr(x.substring(a, gt + 1), "href");
            String label = clean(x.substring(gt + 1, e), 60);
            if (href != null && label.length() > 0) {
                String key = resolve(base, href);
                if (!named.containsKey(key)) named.put(key, label);
            }
        }
    }

    // Bölüm içeriği → sadeleştirilmiş metin.
    String chapterText(int i) throws Exception {
        String xhtml = Util.utf8(read((String) chapters.elementAt(i)));
        return htmlToText(xhtml);
    }

    // ---------- HTML → metin ----------
    private static int trailingNl(StringBuffer sb) {
        int n = 0;
        for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) == '\n'; i--) n++;
        return n;
    }

    /**
     * Tops up trailing newlines to at least want, and never adds them at the start. For example,
     * "abc\n" with want 2 gets one more newline.
     */
    private static void nl(StringBuffer sb, int want) {
        if (sb.length() == 0) return;
        int have = trailingNl(sb);
        for (int i = have; i < want; i++) sb.append('\n');
    }

    /**
     * Strips a leading '/', stops at whitespace or '/', lowercases and removes any namespace
     * prefix. For example, "/xhtml:P class" gives "p".
     */
    private static String tagName(String tag) {
        int i = 0, n = tag.length();
        if (i < n && tag.charAt(i) == '/') i++;
        int s = i;
        while (i < n && !Util.isWs(tag.charAt(i)) && tag.charAt(i) != '/') i++;
        String nm = tag.substring(s, i).toLowerCase();
        int c = nm.indexOf(':');
        if (c >= 0) nm = nm.substring(c + 1);
        return nm;
    }

    /**
     * Handles a fixed set of names plus decimal or hex numeric references. Code 160 maps to a
     * space. Unknown names, unparsable numbers and codes outside 1..65535 return "", which the
     * caller treats as nothing to add.
     */
    private static String entity(String e) {
        if (e.equals("amp")) return "&";
        if (e.equals("lt")) return "<";
        if (e.equals("gt")) return ">";
        if (e.equals("quot")) return "\"";
        if (e.equals("apos")) return "'";
        if (e.equals("nbsp")) return " ";
        if (e.equals("hellip")) return "...";
        if (e.equals("mdash")) return "\u2014";
        if (e.equals("ndash")) return "\u2013";
        if (e.equals("lsquo")) return "\u2018";
        if (e.equals("rsquo")) return "\u2019";
        if (e.equals("ldquo")) return "\u201C";
        if (e.equals("rdquo")) return "\u201D";
        if (e.length() > 1 && e.charAt(0) == '#') {
            try {
                int code;
                if (e.charAt(1) == 'x' || e.charAt(1) == 'X')
                    code = Integer.parseInt(e.substring(2), 16);
                else
                    code = Integer.parseInt(e.substring(1));
                if (code == 160) return " ";
                if (code > 0 && code < 65536) return String.valueOf((char) code);
            } catch (Exception ex) { }
        }
        return "";
    }

    /**
     * Works in a single pass over the markup. Headings force a blank line, the listed block tags
     * force one newline, and br adds one while fewer than two trail. Runs of whitespace collapse
     * to one space, and no space is placed after a newline.
     */
    static String htmlToText(String s) {
        StringBuffer sb = new StringBuffer(s.length() / 2 + 16);
        int i = 0, n = s.length();
        boolean skip = false; // head/style/script içi
        while (i < n) {
            char c = s.charAt(i);
            if (c == '<') {
                // An unterminated comment consumes the rest of the input.
                if (s.startsWith("<!--", i)) {
                    int e = s.indexOf("-->", i + 4);
                    i = e < 0 ? n : e + 3;
                    continue;
                }
                int e = s.indexOf('>', i);
                // A '<' with no closing '>' ends the conversion at that point.
                if (e < 0) break;
                String tag = s.substring(i + 1, e);
                i = e + 1;
                String nm = tagName(tag);
                boolean close = tag.startsWith("/");
                boolean selfclosing = tag.endsWith("/");
                if (nm.equals("head") || nm.equals("style") || nm.equals("script")) {
                    // An opening head, style or script tag starts skipping and its closing tag
                    // ends it. A self-closing form such as <script/> leaves the flag unchanged.
                    if (!selfclosing) skip = !close;
                    continue;
                }
                if (skip) continue;
                if (nm.equals("br")) { if (trailingNl(sb) < 2) sb.append('\n'); continue; }
                if (nm.length() == 2 && nm.charAt(0) == 'h' && nm.charAt(1) >= '1' && nm.charAt(1) <= '6') {
                    nl(sb, 2);
                    continue;
                }
                if (nm.equals("p") || nm.equals("div") || nm.equals("li") || nm.equals("tr")
                        || nm.equals("blockquote") || nm.equals("section") || nm.equals("ul")
                        || nm.equals("ol") || nm.equals("table") || nm.equals("pre")) {
                    nl(sb, 1);
                    continue;
                }
                continue;
            }
            if (skip) { i++; continue; }
            if (c == '&') {
                int e = s.indexOf(';', i);
                // A ';' is accepted only within 10 characters of the '&'. For example, "&amp;"
                // yields "&", while a lone '&' with no close ';' is kept literally.
                if (e > i && e - i <= 10) {
                    String r = entity(s.substring(i + 1, e));
                    if (r.length() > 0) {
                        // Space-like results such as nbsp follow the same collapsing rule as real
                        // whitespace.
                        if (r.equals(" ")) {
                            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' '
                                    && sb.charAt(sb.length() - 1) != '\n') sb.append(' ');
                        } else sb.append(r);
                    }
                    i = e + 1;
                    continue;
                }
                sb.append('&');
                i++;
                continue;
            }
            if (Util.isWs(c)) {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) != ' ' && sb.charAt(len - 1) != '\n') sb.append(' ');
                i++;
                continue;
            }
            sb.append(c);
            i++;
        }
        // baştaki/sondaki boşlukları kırp
        int s0 = 0, e0 = sb.length();
        while (s0 < e0 && (sb.charAt(s0) == '\n' || sb.charAt(s0) == ' ')) s0++;
        while (e0 > s0 && (sb.charAt(e0 - 1) == '\n' || sb.charAt(e0 - 1) == ' ')) e0--;
        // Leading and trailing spaces and newlines are trimmed away.
        return sb.toString().substring(s0, e0);
    }
}
