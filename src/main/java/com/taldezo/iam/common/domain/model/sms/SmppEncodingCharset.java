/*
 * Lists character sets for encoding SMS text, each with a display label and a separate value
 * string returned by getValue; Lombok generates the constructor, which takes the label first.
 */
package com.taldezo.iam.common.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum SmppEncodingCharset implements EnumPropertyTranslator {
    /**
     * A label may group aliases, as in "GSM7 / IA5", while the value stays a single name such as
     * "AIRWIDE-IA5".
     */
    AIRWIDE_IA5("GSM7 / IA5", "AIRWIDE-IA5"),
    GSM("GSM / GSM8", "GSM"),
    UCS_2("UCS-2", "UCS-2"),
    ISO_8859_1("ISO-8859-1 / latin-1", "ISO-8859-1"),
    ISO_8859_15("ISO-8859-15 / latin-9", "ISO-8859-15"),
    UTF_8("UTF-8", "UTF-8"),
    PACKED_GSM("PACKED-GSM", "PACKED-GSM"),
    VFD2_GSM("VFD2-GSM (specific to \"Vodafone M2\" SMSC)", "VFD2-GSM"),
    VFTR_GSM("VFTR-GSM (specific to \"Vodafone Turkey\" SMSC)", "VFTR-GSM"),
    TMOBILENL_GSM("TMOBILE-NL-GSM (specific to \"T-Mobile Netherlands\" SMSC)", "TMOBILE-NL-GSM");

    private final String displayName;
    private final String value;

    @Override
    public String getDisplayValue() {
        return displayName;
    }

    public String getValue() {
        return value;
    }
}
