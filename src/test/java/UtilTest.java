/*
 * Checks that Util.urlDecode percent-decodes text and that Util.attr finds a quoted attribute in a
 * tag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

    @Test public void urlDecodeReadsByteRunsAsUtf8() {
        assertEquals("Bölüm ü.xhtml", Util.urlDecode("B%C3%B6l%c3%bcm%20%C3%BC.xhtml"));
        // A percent sign without two hex digits after it stays as written.
        assertEquals("100%.xhtml", Util.urlDecode("100%.xhtml"));
    }

    @Test public void attrMatchesWholeNameInEitherQuotes() {
        // Names match whole, so idref, xml:id and data-id are not id.
        assertNull(Util.attr("<itemref idref=\"c1\"/>", "id"));
        assertNull(Util.attr("<item xml:id=\"a\" data-id='b' href=\"x\"/>", "id"));
        assertEquals("c", Util.attr("<item xml:id=\"a\" data-id='b' id = 'c'>", "id"));
    }
}
