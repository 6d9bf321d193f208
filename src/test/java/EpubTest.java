/*
 * Checks Epub.open on books that Epubs builds in memory: the metadata, which spine items become
 * chapters, chapter titles taken from an NCX or a nav document, the plain text made from chapter
 * markup, and the error raised for a file that is not a ZIP.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EpubTest {

    /**
     * Exercises the text conversion: head content is dropped, a heading is followed by a blank
     * line, and &amp;, &nbsp; and &hellip; become "&", a space and "...". <br/> and paragraph ends
     * become line breaks, and &#233; becomes é.
     */
    private static final String CH1 = "<html><head><title>Skip</title><style>p{}</style></head><body>"
            + "<h1>Head</h1><p>One &amp; two&nbsp;&hellip;</p><p>Line<br/>break&#233;</p></body></html>";

    @Test public void opensBookWithNcx() throws Exception {
        Epub e = Epub.open(Epubs.epub("<package><metadata><dc:title id=\"t\">Küçük Kitap</dc:title>"
                        + "<dc:creator>Ayşe Yazar</dc:creator></metadata><manifest>"
                        + "<item id=\"ncx\" href=\"Misc/toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"Text/ch%201.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"img\" href=\"Images/cover.png\" media-type=\"image/png\"/>"
                        + "<item href=\"./Text/c2.xhtml\" id=\"c2\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c3\" href=\"Text/c3.html\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"img\"/>"
                        + "<itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>",
                "OEBPS/Misc/toc.ncx", "<ncx><navMap>"
                        + "<navPoint><navLabel><text>Birinci</text></navLabel><content src=\"../Text/ch%201.xhtml\"/>"
                        + "<navPoint><navLabel><text>Alt</text></navLabel><content src=\"../Text/ch%201.xhtml#a\"/>"
                        + "</navPoint></navPoint>"
                        + "<navPoint><navLabel><text>İkinci</text></navLabel><content src=\"../Text/c2.xhtml#s\"/>"
                        + "</navPoint></navMap></ncx>",
                "OEBPS/Text/ch 1.xhtml", CH1,
                "OEBPS/Text/c2.xhtml", "<p>Two</p>",
                "OEBPS/Text/c3.html", "<p>Three</p>",
                "OEBPS/Images/cover.png", "png"));
        assertEquals("Küçük Kitap", e.title);
        assertEquals("Ayşe Yazar", e.author);
        // The image in the spine is not a chapter, while c3, which has no media type, still counts
        // as one.
        assertEquals(3, e.chapters.size());
        // The nested "Alt" entry adds no title, the "#s" fragment still matches c2, and c3, which
        // is missing from the NCX, gets the numbered default.
        assertArrayEquals(new String[] { "Birinci", "İkinci", "Bölüm 3" }, e.chapterTitles());
        // Chapter 1 is found through "ch%201.xhtml", decoded to "ch 1.xhtml" and resolved against
        // the NCX folder.
        assertEquals("Head\n\nOne & two ...\nLine\nbreaké", e.chapterText(0));
        assertEquals("Two", e.chapterText(1));
        assertEquals("Three", e.chapterText(2));
    }

    @Test public void titlesFromNavWithoutNcx() throws Exception {
        Epub e = Epub.open(Epubs.epub("<package><metadata><dc:title>Nav</dc:title></metadata><manifest>"
                        + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
                "OEBPS/nav.xhtml", "<nav><ol><li><a href=\"b.xhtml\">Son <b>bölüm</b></a></li>"
                        + "<li><a href=\"a.xhtml\">İlk</a></li></ol></nav>",
                "OEBPS/a.xhtml", "<p>A</p>",
                "OEBPS/b.xhtml", "<p>B</p>"));
        // A book with no dc:creator gives an empty author rather than null.
        assertEquals("", e.author);
        // Titles follow spine order, not nav order, and the bold tag inside a link is merged into
        // its text.
        assertArrayEquals(new String[] { "İlk", "Son bölüm" }, e.chapterTitles());
    }

    @Test public void refusesFileThatIsNotZip() throws Exception {
        try {
            Epub.open("<html>not a zip at all, only some text</html>".getBytes("UTF-8"));
            fail("opened a file that is not a ZIP");
        } catch (Exception e) {
            // The failure is a plain Exception whose message is meant for the user; EpubReaderTest
            // expects the same text in the error alert.
            assertEquals("Geçerli bir EPUB değil", e.getMessage());
        }
    }
}
