/*
 * Builds WBXML byte arrays for the parser and receiver tests: bytes() joins the parts, si() wraps
 * attribute bytes and text in a fixed SI frame, and date() encodes a time as the opaque BCD value
 * the parser reads.
 */
package com.motorola.wappushsi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** WBXML bytes for the tests: an Integer is a byte, a String an inline UTF-8 string, a byte[] itself. */
final class Wbxml {
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer) part);
            } else if (part instanceof String) {
                // 0x03 opens an inline string, and the 0x00 written after it ends it.
                out.write(0x03);
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
                out.write(0x00);
            } else {
                out.writeBytes((byte[]) part);
            }
        }
        return out.toByteArray();
    }

    /** An SI message in UTF-8: an indication with these attributes and this text. */
    static byte[] si(String text, Object... attributes) {
        return bytes(0x02, 0x05, 0x6A, 0x00, 0x45, 0xC6, bytes(attributes), 0x01, text, 0x01, 0x01);
    }

    /** An opaque date, year to second, each pair of digits a BCD byte. */
    static byte[] date(int year, int month, int day, int hour, int minute, int second) {
        String digits = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
        byte[] date = new byte[9];
        date[0] = (byte) 0xC3;
        date[1] = 7;
        for (int i = 0; i < 7; i++) {
            // Parsing two decimal digits as hex gives their BCD byte: "26" becomes 0x26, so
            // 2026-12-15 10:30:05 yields 20 26 12 15 10 30 05.
            date[2 + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return date;
    }
}
