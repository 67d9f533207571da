/*
 * Checks WBXMLParser on SI byte streams built by Wbxml, each parsed once by a fresh parser. Valid
 * input must give an SIMessage with the expected text, si-id, href, times and action. Input that
 * breaks the header, token or nesting rules, or that stops early, must make parse() return null.
 */
package com.motorola.wappushsi;

import static com.motorola.wappushsi.Wbxml.bytes;
import static com.motorola.wappushsi.Wbxml.date;
import static com.motorola.wappushsi.Wbxml.si;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WBXMLParserTest {

    private static SIMessage parse(Object... parts) {
        return new WBXMLParser(bytes(parts)).parse();
    }

    /**
     * Wraps the attribute bytes in the fixed UTF-8 header and si/indication frame of Wbxml.si, so
     * each call names only what varies.
     */
    private static SIMessage indication(String text, Object... attributes) {
        return new WBXMLParser(si(text, attributes)).parse();
    }

    // An SI message with this header, one si-id attribute and the text "Hi".
    private static SIMessage withHeader(int version, int publicId, int charset) {
        // The 0x00 after the charset is an empty string table; the three 0x01 bytes end the
        // attributes, the indication and the si.
        return parse(version, publicId, charset, 0x00, 0x45, 0xC6, 0x11, "id", 0x01, "Hi", 0x01, 0x01);
    }

    @Test
    public void headerNeedsVersion11Or12TheSiPublicIdAndAKnownCharset() {
        assertEquals("Hi", withHeader(0x01, 0x05, 0x6A).getText());
        assertEquals("Hi", withHeader(0x02, 0x05, 0x03).getText());
        // Version 0x03, public id 0x06 or charset 0x05 each reject the message; the two versions
        // above pass.
        assertNull(withHeader(0x03, 0x05, 0x6A));
        assertNull(withHeader(0x02, 0x06, 0x6A));
        assertNull(withHeader(0x02, 0x05, 0x05));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00));
    }

    @Test
    public void stringTableReferencesReadFromTheTable() {
        // Header byte 0x08 sets an eight-byte table "abc\0def\0". Each 0x83 takes an offset into
        // it and reads up to the next zero, so offset 0 gives "abc" and offset 4 gives "def".
        SIMessage message = parse(0x02, 0x05, 0x6A, 0x08, new byte[] {'a', 'b', 'c', 0, 'd', 'e', 'f', 0},
                0x45, 0xC6, 0x11, 0x83, 0x00, 0x01, 0x83, 0x04, 0x01, 0x01);
        assertEquals("abc", message.getSiId());
        assertEquals("def", message.getText());

        // A four-byte table leaves offset 4 past its end, which rejects the message.
        assertNull(parse(0x02, 0x05, 0x6A, 0x04, new byte[] {'a', 'b', 'c', 0},
                0x45, 0xC6, 0x11, 0x83, 0x04, 0x01, "Hi", 0x01, 0x01));
    }

    @Test
    public void hrefPrefixAndSuffixTokensAreExpanded() {
        // Prefix tokens 0x0C to 0x0F and suffix tokens 0x85 to 0x88 expand to text around the
        // inline parts; 0x0B takes the URL whole.
        assertEquals("http://a.com/x", indication("", 0x0C, "a", 0x85, "x").getHref());
        assertEquals("http://www.a.edu/", indication("", 0x0D, "a", 0x86).getHref());
        assertEquals("https://a.net/", indication("", 0x0E, "a", 0x87).getHref());
        assertEquals("https://www.a.org/", indication("", 0x0F, "a", 0x88).getHref());
        assertEquals("ftp://a/b", indication("", 0x0B, "ftp://a/b").getHref());
    }

    @Test
    public void createdAndExpiryDatesAndTheActionAreRead() {
        // The created date is seven BCD bytes, year to second. The four-byte expiry stops at the
        // day, so it reads as midnight. Expected months are one lower because GregorianCalendar
        // counts them from zero.
        SIMessage message = indication("", 0x0A, date(2026, 12, 15, 10, 30, 5), 0x10, bytes(0xC3, 0x04, 0x20, 0x27, 0x01, 0x02), 0x09);
        assertEquals(new GregorianCalendar(2026, 11, 15, 10, 30, 5).getTimeInMillis(), message.getCreatedTime());
        assertEquals(new GregorianCalendar(2027, 0, 2).getTimeInMillis(), message.getExpiredTime());
        assertEquals(9, message.getAction());
        assertEquals(7, indication("", 0x11, "id").getAction());

        // A date that keeps a trailing zero byte, or one sent as an inline string, rejects the
        // message.
        assertNull(indication("", 0x0A, bytes(0xC3, 0x08, 0x20, 0x26, 0x12, 0x15, 0x10, 0x30, 0x05, 0x00)));
        assertNull(indication("", 0x0A, "20261215"));
    }

    @Test
    public void stringsAreDecodedInTheHeadersCharset() {
        // Charset 0x04 decodes the single byte 0xE9 as é; Wbxml.si writes é as two UTF-8 bytes and
        // gives the same text.
        assertEquals("caf\u00e9", parse(0x02, 0x05, 0x04, 0x00, 0x45, 0xC6, 0x11, "id", 0x01,
                0x03, 0x63, 0x61, 0x66, 0xE9, 0x00, 0x01, 0x01).getText());
        assertEquals("caf\u00e9", indication("caf\u00e9", 0x11, "id").getText());
    }

    @Test
    public void infoItemsAfterTheIndicationAreAccepted() {
        byte[] info = bytes(0x47, 0xC8, 0x12, "class", 0x01, "item", 0x01, 0xC8, 0x12, "c2", 0x01, "item 2", 0x01, 0x01);
        SIMessage message = parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x11, "id", 0x01, "Hi", 0x01, info, 0x01);
        assertEquals("Hi", message.getText());
        assertEquals("id", message.getSiId());

        byte[] itemWithoutClass = bytes(0x47, 0x48, "item", 0x01, 0x01);
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x11, "id", 0x01, "Hi", 0x01, itemWithoutClass, 0x01));
    }

    @Test
    public void entityIsAppendedAsItsCharacter() {
        // Entity 0x02 carries a multi-byte integer, seven bits per byte, with the high bit meaning
        // more bytes follow. So 0x81 0x69 is 1*128+105 = 233, é, and 0xC1 0x2C is 65*128+44 =
        // 8364, €.
        assertEquals("caf\u00e9 \u20ac", parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x11, "id", 0x01,
                "caf", 0x02, 0x81, 0x69, " ", 0x02, 0xC1, 0x2C, 0x01, 0x01).getText());
    }

    @Test
    public void messagesOutsideTheSiRulesAreRejected() {
        assertNull(new WBXMLParser(new byte[0]).parse());
        // In turn: si with the attribute bit, indication without the content bit, indication with
        // no text, no closing end of si, tag 0xC9 in place of the indication, and attribute 0x13
        // in place of si-id.
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0xC5, 0x01, 0xC6, 0x11, "id", 0x01, "Hi", 0x01, 0x01));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0x86, 0x11, "id", 0x01, 0x01));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x11, "id", 0x01, 0x01, 0x01));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x11, "id", 0x01, "Hi", 0x01));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC9, 0x11, "id", 0x01, "Hi", 0x01, 0x01));
        assertNull(parse(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x13, "id", 0x01, "Hi", 0x01, 0x01));
    }

    @Test
    public void aMessageCutShortAnywhereIsRejected() {
        byte[] info = bytes(0x47, 0xC8, 0x12, "class", 0x01, "item", 0x01, 0x01);
        byte[] whole = bytes(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, 0x0D, "a", 0x85, "x", 0x11, "id",
                0x0A, date(2026, 12, 15, 10, 30, 5), 0x01, "Hi", 0x02, 0x81, 0x69, 0x01, info, 0x01);
        assertEquals("Hi\u00e9", new WBXMLParser(whole).parse().getText());
        // Every prefix, from zero bytes to one byte short of the whole, must give null, so no read
        // may run past the data.
        for (int length = 0; length < whole.length; length++) {
            assertNull(new WBXMLParser(Arrays.copyOf(whole, length)).parse());
        }
    }
}
