/*
 * Builds EPUB byte arrays for tests with the JDK's zip writer. zip() writes name/content pairs in
 * the order given, and epub() puts the mimetype, container.xml and the given OPF in front of the
 * other files. book() builds a full OPF and an NCX from a list of chapter bodies, and paras()
 * fills those bodies with long text.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: writes small EPUB files with the JDK's ZipOutputStream. */
final class Epubs {

    /** A ZIP of name/content pairs: "mimetype" stored, the rest deflated. */
    static byte[] zip(String... nameContent) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            // Arguments alternate name and content; an odd count fails when the last content is
            // read.
            for (int i = 0; i < nameContent.length; i += 2) {
                byte[] b = nameContent[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(nameContent[i]);
                // A STORED entry needs its size and CRC set before putNextEntry, because
                // ZipOutputStream writes them in the entry's local header.
                if (nameContent[i].equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(b.length);
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write(b);
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /** An EPUB: the mimetype, a container.xml naming OEBPS/content.opf, this OPF and the files. */
    static byte[] epub(String opf, String... nameContent) throws Exception {
        // The mimetype entry comes first and container.xml, pointing at OEBPS/content.opf, comes
        // next, so the given files always follow them.
        List<String> all = new ArrayList<>(Arrays.asList("mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                        + "</rootfiles></container>", "OEBPS/content.opf", opf));
        all.addAll(Arrays.asList(nameContent));
        return zip(all.toArray(new String[0]));
    }

    /** A book in OEBPS/ with one chapter file per body and an NCX naming them. */
    static byte[] book(String title, String author, String... bodies) throws Exception {
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        List<String> files = new ArrayList<>();
        for (int i = 1; i <= bodies.length; i++) {
            // Chapter i gets id c<i> and the file OEBPS/c<i>.xhtml, and the NCX names it "Chapter
            // i", the title the reader tests expect in their chapter list.
            items.append("<item id=\"c" + i + "\" href=\"c" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c" + i + "\"/>");
            nav.append("<navPoint><navLabel><text>Chapter " + i + "</text></navLabel><content src=\"c" + i
                    + ".xhtml\"/></navPoint>");
            files.add("OEBPS/c" + i + ".xhtml");
            files.add("<html><body>" + bodies[i - 1] + "</body></html>");
        }
        files.add("OEBPS/toc.ncx");
        files.add("<ncx><navMap>" + nav + "</navMap></ncx>");
        return epub("<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
                + "</dc:creator></metadata><manifest>" + items
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>", files.toArray(new String[0]));
    }

    /** Text of n numbered paragraphs, long enough to fill several pages. */
    static String paras(String tag, int n) {
        StringBuilder sb = new StringBuilder();
        // With 30 paragraphs per chapter, as EpubReaderTest uses, each chapter runs over several
        // screens so that paging can be tested.
        for (int i = 1; i <= n; i++)
            sb.append("<p>").append(tag).append(" paragraph ").append(i)
                    .append(" with some words to wrap across the narrow phone screen.</p>");
        return sb.toString();
    }
}
