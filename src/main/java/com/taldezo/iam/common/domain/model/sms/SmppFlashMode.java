/*
 * Lists flash-message handling options, each carrying only a display label taken from the nested
 * Labels constants.
 */
package com.taldezo.iam.common.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum SmppFlashMode implements EnumPropertyTranslator {
    DCS_CODE_F0(Labels.DCS_CODE_F0),
    DEST_ADDR_SUBUNIT(Labels.DEST_ADDR_SUBUNIT),
    DCS_CODE_10(Labels.DCS_CODE_10),
    IGNORE_FLASH(Labels.IGNORE_FLASH);

    private final String displayName;

    @Override
    public String getDisplayValue() {
        return displayName;
    }

    /**
     * The strings live in a nested class because an enum's own static fields cannot be referenced
     * from its constant arguments.
     */
    public static class Labels {
        public static final String DCS_CODE_F0  = "DCS code 0xF0";
        public static final String DCS_CODE_10  = "DCS code 0x10";
        public static final String DEST_ADDR_SUBUNIT = "dest_addr_subunit code";
        public static final String IGNORE_FLASH = "Ignore Flash";
    }
}
