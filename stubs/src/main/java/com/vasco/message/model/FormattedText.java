// Stand-in for the unserved library com.vasco (secure messaging SDK): only the members that this project calls.
package com.vasco.message.model;

import com.vasco.message.exception.SecureMessagingSDKException;

/**
 * A text shown on the device with its style: bold, italic, inverse, colour (' ' default, R, B, G,
 * K) and alignment (' ' default, L, C, D for right).
 */
public class FormattedText {

    public static final int ERROR_INVALID_STYLE = 101;

    private final String clearText;
    private final boolean bold;
    private final boolean italic;
    private final boolean inverse;
    private final char color;
    private final char alignment;

    public FormattedText() {
        this.clearText = "";
        this.bold = false;
        this.italic = false;
        this.inverse = false;
        this.color = ' ';
        this.alignment = ' ';
    }

    public FormattedText(String text) throws SecureMessagingSDKException {
        this(text, false, false, false, ' ', ' ');
    }

    public FormattedText(String text, boolean bold, boolean italic, boolean inverse, char color, char alignment)
            throws SecureMessagingSDKException {
        if (" RBGK".indexOf(color) < 0 || " LCD".indexOf(alignment) < 0) {
            throw new SecureMessagingSDKException(ERROR_INVALID_STYLE, "Unknown colour '" + color + "' or alignment '" + alignment + "'");
        }
        this.clearText = text == null ? "" : text;
        this.bold = bold;
        this.italic = italic;
        this.inverse = inverse;
        this.color = color;
        this.alignment = alignment;
    }

    public String getClearText() {
        return clearText;
    }

    /**
     * Style flags, colour and alignment, then the text, e.g. "BI-RCTOTAL" for bold italic red
     * centred "TOTAL".
     */
    @Override
    public String toString() {
        return (bold ? "B" : "") + (italic ? "I" : "") + (inverse ? "V" : "") + "-" + color + alignment + clearText;
    }
}
