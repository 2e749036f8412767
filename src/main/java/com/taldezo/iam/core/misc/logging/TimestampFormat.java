/*
 * Date patterns that a log file name may embed; the pattern text also serves as the display value.
 */
package com.taldezo.iam.core.misc.logging;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

public enum TimestampFormat implements EnumPropertyTranslator {

    DEFAULT("yyyy-MM-dd"),
    WITH_DOTS("yyyy.MM.dd"),
    WITH_NO_SEPARATORS("yyyyMMdd");

    private final String format;

    private TimestampFormat(String format) {
        this.format = format;
    }

    /**
     * Every field is fixed-width digits, so the pattern length equals the timestamp length:
     * yyyy-MM-dd gives 10.
     */
    protected int getTimestampLength() {
        return this.format.length();
    }

    protected String getFormat() {
        return format;
    }

    public String getDisplayValue() {
        return format;
    }

}
