/*
 * Lists SMPP data coding schemes, each pairing a label with its one-byte code; Lombok's
 * @RequiredArgsConstructor generates the constructor taking both final fields in declaration
 * order.
 */
package com.taldezo.iam.common.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum SmppDataCodingScheme implements EnumPropertyTranslator {
    DEFAULT("SMSC Default Alphabet", (byte) 0x00),
    IA5("IA5 (CCITT T.50)/ASCII (ANSI X3.4)", (byte) 0x01),
    OCTET_UNSPECIFIED_2("Octet unspecified (8-bit unary)", (byte) 0x02),
    LATIN1("ISO-8859-1 (Latin 1)", (byte) 0x03),
    OCTET_UNSPECIFIED_4("Octet unspecified (8-bit unary)", (byte) 0x04),
    JIS("JIS (X 0208-1990)", (byte) 0x05),
    CYRILLIC("ISO-8859-5 (Cyrillic)", (byte) 0x06),
    HEBREW("ISO-8859-8 (Latin/Hebrew)", (byte) 0x07),
    UCS2("UCS-2 (ISO/IEC-10646)", (byte) 0x08),
    KANJI("Extended Kanji JIS(X 0212-1990)", (byte) 0x0D),
    KSC5601("KS C 5601", (byte) 0x0E);

    private final String displayName;
    private final byte value;

    @Override
    public String getDisplayValue() {
        // Appends the code as two uppercase hex digits, e.g. UCS2 shows "UCS-2 (ISO/IEC-10646)
        // (0x08)", which also tells apart the two identically labelled octet-unspecified entries.
        return "%1$s (0x%2$02X)".formatted(displayName, value);
    }

    public byte getValue() {
        return value;
    }
}
