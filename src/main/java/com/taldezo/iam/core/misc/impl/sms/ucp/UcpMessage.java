/*
 * Builds and parses UCP text messages. A subclass fixes the number of fields and the OT through a
 * constructor, and values are set by field index. encode() then wraps the fields in the header,
 * length, checksum, STX and ETX. decode() reverses this and picks a response or basic operation
 * class by the OR character. The static helpers render text as upper case hex, either from GSM
 * 03.38 codes or from ISO-8859-1 bytes, for fields that carry encoded text.
 */
package com.taldezo.iam.core.misc.impl.sms.ucp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

/**
 * A UCP (EMI) message: <code>STX TRN/LEN/OR/OT/field/.../field/CHECKSUM ETX</code>. TRN is the
 * two-digit transaction reference, LEN the five-digit number of characters between STX and ETX, OR
 * 'O' (operation) or 'R' (response), OT the two-digit operation type, and CHECKSUM the sum of all
 * characters from TRN up to and including the last '/', modulo 256, as two hex digits.
 */
public abstract class UcpMessage {

    private static final char STX = 0x02;
    private static final char ETX = 0x03;

    /** The GSM 03.38 default alphabet: the character at index i has the code i. */
    private static final String GSM_ALPHABET = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    /** Characters of the extension table, written as ESC (0x1B) followed by the code at the same index. */
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";
    /**
     * Entries here line up by index with GSM_EXTENSION, so both must keep the same length and
     * order.
     */
    private static final byte[] GSM_EXTENSION_CODES = {0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65};
    private static final byte GSM_ESCAPE = 0x1B;
    private static final byte GSM_UNKNOWN = 0x3F; // '?'

    /**
     * Only the last two decimal digits are written; for example, 123 is encoded as "23".
     */
    private int trn;
    /**
     * Stays the char 0 until setOr is called, when the two-argument constructor is used; encode
     * writes it as it is.
     */
    private char or;
    private final int ot;
    /**
     * Fixed in length at construction; setField with an index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] fields;

    protected UcpMessage(int numFields, char or, int ot) {
        this(numFields, ot);
        this.or = or;
    }

    protected UcpMessage(int numFields, int ot) {
        this.ot = ot;
        this.fields = new String[numFields];
    }

    public void setTrn(int trn) {
        this.trn = trn;
    }

    public void setOr(char or) {
        this.or = or;
    }

    public void setField(int index, String value) {
        fields[index] = value;
    }

    public void setField(int index, int value) {
        fields[index] = Integer.toString(value);
    }

    public void setField(int index, char value) {
        fields[index] = String.valueOf(value);
    }

    /**
     * @return the field, or null if it is not set or the message has no such field
     */
    public String getField(int index) {
        // Only indices at or past the end yield null; a negative index still throws.
        return index < fields.length ? fields[index] : null;
    }

    /**
     * @return the message with STX, checksum and ETX, ready to be sent
     */
    public String encode() {
        StringBuilder data = new StringBuilder();
        for (String field : fields) {
            // A null field is written as an empty string, and every field gets a trailing '/', so
            // N fields always give N slashes.
            data.append(field == null ? "" : field).append('/');
        }
        // header (14 characters with its trailing '/'), data and checksum (2 characters)
        int length = 14 + data.length() + 2;
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        String body = String.format(Locale.ROOT, "%02d/%05d/%c/%02d/", trn % 100, length, or, ot) + data;
        // The checksum covers the body including its last '/', but not STX.
        return STX + body + checksum(body) + ETX;
    }

    /**
     * Parses a received message. Responses become {@link UcpResponse}, operations {@link UcpBasicOperation}.
     *
     * @throws IllegalArgumentException if the text is no UCP message
     */
    public static UcpMessage decode(String message) {
        // A missing STX gives start -1, so the substring starts at 0. A missing ETX makes it run
        // to the end of the text.
        String text = message.trim();
        int start = text.indexOf(STX);
        int end = text.lastIndexOf(ETX);
        text = text.substring(start + 1, end < 0 ? text.length() : end);
        // The limit -1 keeps trailing empty strings, so empty fields keep their positions and the
        // last element is always the text after the final '/', the checksum.
        String[] parts = text.split("/", -1);
        // Five parts is the minimum: TRN, LEN, OR, OT and the checksum.
        if (parts.length < 5) {
            throw new IllegalArgumentException("Not a UCP message: " + message);
        }
        // parts: TRN, LEN, OR, OT, fields..., checksum
        int ot = Integer.parseInt(parts[3]);
        // Example: "01/00019/R/51/A//3F" splits into 7 parts; elements 4 and 5 give the fields
        // ["A", ""].
        String[] messageFields = Arrays.copyOfRange(parts, 4, parts.length - 1);
        // Any OR other than "R", including "O", yields a basic operation.
        UcpMessage result = "R".equals(parts[2])
                ? new UcpResponse(messageFields.length, ot)
                : new UcpBasicOperation(messageFields.length, ot);
        result.setTrn(Integer.parseInt(parts[0]));
        result.setOr(parts[2].charAt(0));
        for (int i = 0; i < messageFields.length; i++) {
            result.setField(i, messageFields[i]);
        }
        return result;
    }

    private static String checksum(String body) {
        int sum = 0;
        // Characters outside ISO-8859-1 are counted as the byte of '?', which getBytes substitutes
        // for them.
        for (byte b : body.getBytes(StandardCharsets.ISO_8859_1)) {
            sum += b & 0xff;
        }
        // Example: the body "AB" gives 0x41 + 0x42 = 0x83, which is written as "83".
        return String.format(Locale.ROOT, "%02X", sum & 0xff);
    }

    /**
     * Converts the text to the GSM 03.38 default alphabet, one byte (0..127) per character; characters of
     * the extension table take two bytes, characters outside both tables become '?'.
     */
    protected static byte[] gsmEncodeString(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            int code = GSM_ALPHABET.indexOf(c);
            int extension = GSM_EXTENSION.indexOf(c);
            // The main alphabet is checked first. A literal ESC character in the text is kept out
            // of it by this comparison. It is not in the extension table either, so it ends up as
            // '?'.
            if (code >= 0 && c != GSM_ESCAPE) {
                out.write(code);
            } else if (extension >= 0) {
                out.write(GSM_ESCAPE);
                out.write(GSM_EXTENSION_CODES[extension]);
            } else {
                out.write(GSM_UNKNOWN);
            }
        }
        return out.toByteArray();
    }

    /**
     * @return the GSM 03.38 codes of the text as upper case hex digits, two per code (IRA coded message)
     */
    protected static String gsmHexEncodeString(String text) {
        // Example: "@" has code 0 and gives "00"; an extension character gives four hex digits.
        return new String(Hex.encodeHex(gsmEncodeString(text), false));
    }

    /**
     * @return the characters of the text as upper case hex digits, two per character (IRA coded)
     */
    protected static String iraHexEncodeString(String text) {
        // Example: "ab" gives "6162". A character above U+00FF becomes '?', which gives "3F".
        return new String(Hex.encodeHex(text.getBytes(StandardCharsets.ISO_8859_1), false));
    }
}
